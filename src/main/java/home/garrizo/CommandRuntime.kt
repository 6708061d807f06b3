/*
 * Turns recognized speech or typed text into actions by trying a fixed chain of handlers until one
 * claims the text. The order is call control, assistant corrections, saved appointments, help,
 * clock, departure, presence, arming, updates, parsed household commands, and finally assistant,
 * local hub or vision questions. A spoken appointment dialog shares state with the voice listener
 * through the appointments flow, a main-thread Handler and a generation counter. That counter lets
 * delayed callbacks notice they are stale. Appointments persist as a JSON list under one
 * preferences key, and command listening holds an audio lease from reserve until release.
 */
package home.garrizo

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.flow.MutableStateFlow

class CommandRuntime(private val engine: Engine) {
    val assistant = HouseholdAssistant(engine)
    val wakeFlow = WakeFlow { engine.telemetry.wakeFlow(it) }
    /**
     * showCommandHelp is only ever set to true here. composer holds the destination and arrival
     * flag from the last compose action, or null when none is pending.
     */
    val showCommandHelp = MutableStateFlow(false); val composer = MutableStateFlow<Pair<Destination, Boolean>?>(null)
    /**
     * Holds the id from engine.audio.reserveCommand, and is non-null only while the command
     * listener owns audio. The Voice release callback returns it and clears it.
     */
    private var lease: Long? = null
    private val appointmentHandler = Handler(Looper.getMainLooper())
    // Bumped on every prompt or cancel so stale delayed callbacks can tell they are outdated.
    private var appointmentGeneration = 0
    /**
     * Raising the generation before cancelling makes every pending timeout, prompt completion and
     * listen callback see a mismatch and do nothing.
     */
    private fun cancelAppointment() { appointmentGeneration++; appointments.cancel() }
    private val appointmentPreferences = engine.context.getSharedPreferences("local-appointments", Context.MODE_PRIVATE)
    /**
     * Both the flow and appointmentAction read and write the same "items" key, with "[]" as the
     * empty default. commit writes synchronously and returns whether it succeeded.
     */
    private val appointments = AppointmentFlow({ AppointmentJson.decode(appointmentPreferences.getString("items", "[]")!!) }, { items -> appointmentPreferences.edit().putString("items", AppointmentJson.encode(items)).commit() })
    val appointmentActive: Boolean get() = appointments.active
    fun cancelSpokenPrompt() { cancelAppointment(); appointmentHandler.removeCallbacksAndMessages(null) }
    /**
     * Removing all Handler callbacks drops pending timeouts and delayed listens. The generation
     * bump also voids prompt completions still in flight.
     */
    fun suspendRuntime() { assistant.cancel(); cancelAppointment(); appointmentHandler.removeCallbacksAndMessages(null); voice.stop(); engine.visionQuestions.cancel() }
    private fun commandHelp(text: String): Boolean {
        if (!CommandHelp.matches(text)) return false
        showCommandHelp.value = true; engine.status.value = "Available commands"
        engine.speakVisionAnswer("Commands are shown on screen.")
        return true
    }
    private fun unclearSpeech(text: String): Boolean {
        if (!CommandSpeech.fillerOnly(text)) return false
        engine.status.value = "I didn't catch a command. Please try again."
        engine.speakVisionAnswer(engine.status.value)
        return true
    }
    /**
     * Each reply claims a new generation, so only the latest prompt's callbacks act. They are a
     * 60-second timeout, a completion handler and a listen started 220 ms after speaking.
     */
    private fun appointmentReply(reply: AppointmentReply) {
        val generation = ++appointmentGeneration
        engine.status.value = reply.text
        appointmentHandler.postDelayed({ if (generation == appointmentGeneration && appointments.active) { cancelAppointment(); engine.status.value = "Appointment entry timed out. Say Save appointment to restart." } }, 60000L)
        // The completion arrives from the speech side and is moved onto the main Handler before it
        // touches appointment state.
        val posted = engine.appointmentPrompt(reply.text) { ok ->
            appointmentHandler.post {
                if (generation != appointmentGeneration) return@post
                if (!ok) { cancelAppointment(); engine.status.value = "Appointment prompt could not be spoken."; return@post }
                if (reply.listen && appointments.active) appointmentHandler.postDelayed({
                    if (generation == appointmentGeneration && appointments.active) {
                        // Listening resumes only when no conversation exists, the intercom is
                        // idle, and nothing records, plays or speaks locally. Otherwise the dialog
                        // is abandoned rather than left waiting.
                        if (engine.conversations.state.value == null && engine.floor.state.value.phase == IntercomPhase.IDLE && !engine.audio.recording.get() && !engine.audio.playing.get() && !engine.localVoiceSpeaking) voice.listen() else cancelAppointment()
                    }
                }, 220L)
            }
        }
        // If the prompt was not accepted, no completion will drive the dialog, so it is cancelled
        // and the status shows the prompt text with the result label.
        if (posted != SpeechResult.ACCEPTED) {
            cancelAppointment()
            engine.status.value = "${reply.text} • ${posted.label}"
        }
    }
    /**
     * The gate lambda returns false while speaking, playing or when calls forbid listening.
     * Otherwise it pauses hands-free capture and reserves audio, succeeding only if a lease was
     * granted. Final text goes to executeRecognized.
     */
    val voice = Voice(engine.context, { engine.status.value = it }, {
        if (engine.localVoiceSpeaking || !CallControl.canListen(engine.conversations.state.value?.state, engine.floor.state.value.phase) || engine.audio.playing.get()) false else {
            engine.handsFree.pauseCapture()
            lease = engine.audio.reserveCommand()
            lease != null
        }
    }, { lease?.let(engine.audio::releaseCommand); lease = null; engine.handsFree.cooldown() }, ::executeRecognized) { stage, detail ->
        wakeFlow.event(stage, detail)
        if (stage == "COMMAND_LISTENER_STARTED" && engine.conversations.state.value?.state == "INCOMING") engine.callSignals.voiceReady()
        // A failed or empty listen ends appointment entry so the dialog does not wait for an
        // answer that never comes.
        if (stage in setOf("COMMAND_LISTENER_FAILED", "COMMAND_RESULT_EMPTY")) cancelAppointment()
    }
    private fun answerClock(text: String): Boolean {
        // While an appointment is being entered, clock-like phrases are left for the appointment
        // dialog.
        if (appointmentActive) return false
        val reply = LocalClockQuestions.answer(text) ?: return false
        engine.status.value = reply
        engine.speakVisionAnswer(reply)
        return true
    }
    /**
     * LAN updates check normally, website builds call check(false), and any other distribution
     * only speaks guidance.
     */
    fun checkAppUpdate() = if (ReleaseExperience.current.lanUpdates) engine.appUpdates.check()
        else if (Distribution.website) engine.appUpdates.check(false)
        else { engine.status.value = "Use the store or trusted source where you installed Garrizo Home to check for updates."; engine.speakVisionAnswer(engine.status.value) }

    fun executeRecognized(rawText: String) {
        val stationCommand = StationWakeWords.command(rawText, engine.store.name) ?: rawText
        // During appointment entry, call-name correction is skipped so the dictated text reaches
        // the dialog unchanged.
        val corrected = if (appointmentActive) stationCommand else CallRecognition.correct(stationCommand, engine.household())
        executeInternal(corrected, (engine.context as GarrizoApp).appInUse)
    }

    private fun savedItemCommand(text: String): Boolean {
        // A deletion phrase goes to the assistant only outside appointment entry. During entry
        // every phrase goes to the appointments flow, and null means not handled.
        if (ScheduleDeletion.parse(text) != null && !appointmentActive) return assistant.route(text)
        val reply = appointments.handle(text) ?: return false
        appointmentReply(reply)
        return true
    }
    fun appointmentItems(): List<Appointment> = AppointmentJson.decode(appointmentPreferences.getString("items", "[]")!!)
    fun appointmentPreview(action: AssistantAction): Appointment {
        // require and error messages double as the question asked back to the user.
        require(action.text.isNotBlank()) { "What's the appointment?" }
        val today = LocalDate.now()
        val date = AppointmentDates.date(action.date, today) ?: error("What date? Say today, tomorrow or a calendar date.")
        val time = AppointmentDates.time(action.time.removePrefix("at ")) ?: error("What time is the appointment?")
        // The result is rejected unless it is strictly later than now, so a time equal to the
        // current minute fails.
        return Appointment(action.text, LocalDateTime.of(date, time)).also { require(it.at.isAfter(LocalDateTime.now())) { "That appointment time has passed." } }
    }
    fun appointmentAction(action: AssistantAction): String {
        val items = appointmentItems().sortedBy { it.at }
        // Items are time-sorted first, so deletion indexes refer to this order. Saving allows at
        // most 100: with 99 stored a 100th fits. Listing uses only future items; "next" yields
        // one, otherwise up to 10, joined by ". ". For deletion with items [A, B, C] and selection
        // {1}, [A, C] is written and "Deleted 1 appointment." is returned.
        when (action.action) {
            "APPOINTMENT" -> { val appointment = appointmentPreview(action); require(items.size < 100) { "Appointment storage is full." }; check(appointmentPreferences.edit().putString("items", AppointmentJson.encode((items + appointment).sortedBy { it.at })).commit()) { "Appointment could not be saved" }; return "Appointment saved: ${appointment.spoken()} on ${engine.store.name}." }
            "APPOINTMENTS" -> { val now = LocalDateTime.now(); val day = action.date.takeIf { it.isNotBlank() && it != "next" }?.let { AppointmentDates.calendarDate(it, now.toLocalDate()) ?: error("Which calendar date?") }; val matches = items.filter { it.at.isAfter(now) && (day == null || it.at.toLocalDate() == day) }.let { if (action.date == "next") it.take(1) else it.take(10) }; return matches.joinToString(". ") { it.spoken() }.ifEmpty { "No matching upcoming appointments on ${engine.store.name}." } }
            "DELETE_APPOINTMENT" -> { val selected = ScheduleDeletion.choose(items.map { it.description }, action.text, action.all); check(appointmentPreferences.edit().putString("items", AppointmentJson.encode(items.filterIndexed { index, _ -> index !in selected })).commit()) { "Appointment could not be deleted" }; return if (selected.isEmpty()) "No matching appointments." else "Deleted ${selected.size} appointment${if (selected.size == 1) "" else "s"}." }
            else -> error("Unknown appointment action")
        }
    }

    fun executeQuestion(rawText: String) {
        // Unlike executeInternal, this path has no try/catch. Chat voice is tried before help, and
        // only outside appointment entry.
        assistant.supersede()
        val stationCommand = StationWakeWords.command(rawText, engine.store.name) ?: rawText
        if (callControl(stationCommand) || assistant.correction(stationCommand) || savedItemCommand(stationCommand) || (!appointmentActive && engine.chatVoice.route(stationCommand)) || commandHelp(stationCommand) || answerClock(stationCommand)) return
        DepartureWords.parse(stationCommand)?.let { engine.planDeparture(it); return }
        HomePresenceWords.parse(stationCommand)?.let {
            if (engine.store.role == "PERSONAL") engine.setPersonalPresence(it)
            else engine.status.value = "Set home or away on your personal phone so stations know whose presence changed"; return
        }
        ArmWords.parse(stationCommand)?.let { engine.armingCommand(it); return }
        // The wake word is stripped a second time before update matching, keeping the text if
        // nothing is stripped.
        if (UpdateWords.matches(StationWakeWords.command(stationCommand) ?: stationCommand)) { checkAppUpdate(); return }
        // A parsed command, or any text during appointment entry, is run through execute with
        // appInUse false.
        if (Commands.parse(stationCommand, engine.household()).action != "UNKNOWN" || appointmentActive) {
            execute(stationCommand)
        } else if (unclearSpeech(stationCommand)) {
        } else if (VisionQuestionRouting.visual(stationCommand)) engine.visionQuestions.ask(stationCommand, automaticCamera = (engine.context as GarrizoApp).appInUse)
        else if (assistant.route(stationCommand) || engine.localHub.route(stationCommand)) return
        else engine.visionQuestions.ask(stationCommand)
    }

    /**
     * The two entry points differ only in the appInUse flag passed on to vision questions.
     */
    fun execute(text: String) { executeInternal(text, appInUse = false) }
    fun executeFromMain(text: String) { executeInternal(text, appInUse = true) }
    private fun executeInternal(rawText: String, appInUse: Boolean) {
        assistant.supersede()
        val stationCommand = StationWakeWords.command(rawText, engine.store.name) ?: rawText
        try {
            if (callControl(stationCommand) || assistant.correction(stationCommand) || savedItemCommand(stationCommand) || commandHelp(stationCommand) || answerClock(stationCommand)) return
            DepartureWords.parse(stationCommand)?.let { engine.planDeparture(it); return }
            HomePresenceWords.parse(stationCommand)?.let {
                if (engine.store.role == "PERSONAL") engine.setPersonalPresence(it)
                else engine.status.value = "Set home or away on your personal phone so stations know whose presence changed"
                return
            }
            ArmWords.parse(stationCommand)?.let { engine.armingCommand(it); return }
            if (UpdateWords.matches(StationWakeWords.command(stationCommand) ?: stationCommand)) { checkAppUpdate(); return }
            // Unknown text that the assistant treats as a follow-up to its last exchange is routed
            // back to it.
            if (Commands.parse(stationCommand, engine.household()).action == "UNKNOWN" && assistant.followUp(stationCommand)) {
                assistant.route(stationCommand); return
            }
            if (engine.chatVoice.route(stationCommand)) return
            // Unknown text goes through an unclear-speech check outside appointment entry, then
            // visual routing. Next come the assistant and local hub, and vision questions are the
            // fallback.
            if (Commands.parse(stationCommand, engine.household()).action == "UNKNOWN") {
                if (!appointmentActive && unclearSpeech(stationCommand)) return
                if (VisionQuestionRouting.visual(stationCommand)) engine.visionQuestions.ask(stationCommand, automaticCamera = appInUse)
                else if (assistant.route(stationCommand) || engine.localHub.route(stationCommand)) return
                else engine.visionQuestions.ask(stationCommand, automaticCamera = appInUse)
                return
            }
            // The assistant sees every parsed command and may consume it as a device command
            // before generic execution.
            assistant.observe(Commands.parse(stationCommand, engine.household()))
            if (assistant.deviceCommand(Commands.parse(stationCommand, engine.household()))) return
            // The action object connects the generic command executor to the engine. For example,
            // announce drops a leading "that " and compose posts a notification after setting
            // composer.
            CommandExecution.execute(stationCommand, engine.household(), engine.store.self.id, object : CommandActions {
                override fun call(destination: Destination) { HomeService.prepareConversation(engine.context); engine.call(destination) }
                override fun tell(destination: Destination, text: String) = assistant.spoken(destination, text)
                override fun compose(destination: Destination, arrival: Boolean) { composer.value = destination to arrival; HomeService.notifyMessage(engine.context, "Garrizo", "Open Garrizo to record or type your message.") }
                override fun announce(destination: Destination, text: String) = assistant.announce(text.removePrefix("that "))
                override fun chime(destination: Destination) { engine.destinations(destination).forEach(engine::chime) }
                override fun stop() { assistant.cancel(); engine.stopAllAudio(); status("Stopped") }
                override fun end() = CommandExecution.endConversation(engine.conversations.state.value, engine.conversations::end, ::status)
                override fun mute(muted: Boolean) = CommandExecution.muteConversation(engine.conversations.state.value, muted, engine.conversations::mute, ::status)
                override fun presence(anyone: Boolean) = engine.reportPresence(anyone)
                override fun repeatLast() = engine.repeatLast()
                override fun status(text: String) { engine.status.value = text }
            }, wakeFlow::event)
        } catch (exception: Exception) {
            // Any failure ends appointment entry and logs only the exception class name. The user
            // sees a generic retry message.
            cancelAppointment()
            wakeFlow.event("COMMAND_EXECUTION_FAILED", exception.javaClass.simpleName)
            engine.status.value = "Command could not complete. Try again."
        }
    }
    /**
     * A recognized call-control phrase is always consumed, even when the call state disallows it,
     * so later handlers never see it.
     */
    private fun callControl(text: String): Boolean {
        val action = CallControl.action(text) ?: return false
        val state = engine.conversations.state.value?.state
        if (!CallControl.allowed(action, state)) {
            engine.status.value = if (action == "END") "No active call." else "No incoming call."
            return true
        }
        // Any allowed action other than END answers or declines the incoming call, accepting only
        // for "ANSWER". Hands-free capture is paused first.
        if (action == "END") engine.endVoiceCall() else { engine.handsFree.pauseCapture(); engine.answerIncoming(action == "ANSWER", start = true) }
        return true
    }
}
