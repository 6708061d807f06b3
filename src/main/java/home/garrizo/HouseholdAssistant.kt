/*
 * Turns spoken household requests into assistant actions, checks them against what was actually
 * said, and carries them out through the engine: calls, messages, announcements, memory,
 * schedules, appointments, arming and device status. route is the main entry point. It first lets
 * correction take replies to earlier prompts. It then tries a remembered pending action, then the
 * fast local router, and finally hands the text to an AssistantRouter coroutine. Prompt state
 * (confirmation, pending, unresolved, aliasConfirmation) is stamped with elapsed realtime, so a
 * follow-up utterance within 30 or 90 seconds can complete an earlier request. perform applies
 * registry, edition and permission checks, confirmation prompts and an execution gate before
 * executeRegistered dispatches on the action code.
 */
package home.garrizo

import ai.garrizo.common.HubHttp

import android.os.SystemClock

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds one engine plus the short-lived conversation state that links a prompt to the user's next
 * utterance.
 */
class HouseholdAssistant(internal val engine: Engine) {
    /**
     * Recent-action memory; its latest target fills in pronoun targets such as "them" and grounds
     * AI proposals.
     */
    internal val context = AssistantContext()
    /**
     * Most recently launched assistant coroutine, kept so supersede and cancel can stop it.
     */
    private var job: Job? = null
    /**
     * Claimed per action key in perform so an identical request is refused while it is already
     * being handled.
     */
    private val executionGate = CommandExecutionGate()
    /**
     * Action awaiting a spoken yes, with a snapshot of the records it depends on; the next
     * correction call consumes it whatever the reply is.
     */
    private var confirmation: Confirmation? = null
    /**
     * Action that lacked a target, plus when it was saved; route fills the target if the next
     * utterance is a device name within 30 seconds.
     */
    private var pending: Pair<AssistantAction, Long>? = null
    private var unresolved: Pair<String, Long>? = null
    /**
     * Spoken alias, participant id and time, saved as a household alias on a yes within 30
     * seconds.
     */
    private var aliasConfirmation: Triple<String, String, Long>? = null
    /**
     * Created on first use, which the check in memoryRequest limits to the household creator
     * device.
     */
    private val memory by lazy { HouseholdMemory(engine.context) }
    /**
     * Throws before touching storage unless the edition has AI_MEMORY and this device's key is the
     * household root.
     */
    fun memoryRequest(packet: JSONObject): JSONObject {
        Edition.require(Capability.AI_MEMORY)
        require(engine.store.root == engine.store.publicKey) { "Household memory lives on the household creator" }
        return memory.request(engine.store.root, packet)
    }
    /**
     * Stops only the running job; prompt state stays, so a pending confirmation can still be
     * answered.
     */
    fun supersede() { job?.cancel(); job = null }
    fun cancel() { supersede(); confirmation = null; pending = null; unresolved = null; aliasConfirmation = null }
    /**
     * Mirrors commands executed elsewhere into context, so a follow-up like "call it" refers to
     * them; STOP also clears all prompt state.
     */
    fun observe(command: Command) = when (command.action) {
        "TALK" -> context.remember(AssistantAction("CALL", command.target))
        "TELL" -> context.remember(AssistantAction("SPOKEN", command.target, command.text))
        "ANNOUNCE" -> context.remember(AssistantAction("SAY", text = command.text))
        "STOP" -> { cancel(); context.clear() }
        else -> Unit
    }

    /**
     * Every user-facing answer goes both to the status text and to speech.
     */
    internal fun reply(text: String) { engine.status.value = text; engine.speakVisionAnswer(text) }
    /**
     * Household device names, used to match a bare device name for pending actions and passed to
     * the local hub as candidates.
     */
    internal fun names() = HouseholdModel.names(engine.household()).map { it.name }
    /**
     * Resolves a spoken target, or returns null after already telling the user what went wrong, so
     * callers just return; "everyone", "household" or "all" (any case) mean the whole home.
     */
    private fun destination(target: String): Destination? {
        val everyone = setOf("everyone", "household", "all")
        if (target.lowercase() in everyone) return Destination.Everyone
        val result = HouseholdModel.named(engine.household(), target.removePrefix("the "))
        if (result.destination == null) {
            unresolved = target to SystemClock.elapsedRealtime()
            // A non-blank name with no partial matches goes to deviceCommand for an AI guess;
            // blank or ambiguous names get a direct question instead.
            if (target.isNotBlank() && result.matches.isEmpty()) deviceCommand(Command("TALK", target))
            else reply(if (target.isBlank()) "Which device?" else "${result.error} Say: I meant, followed by the full device name.")
        }
        return result.destination
    }

    fun route(text: String): Boolean {
        if (correction(text)) return true
        val spoken = text.trim().trimEnd(*charArrayOf())
        // A device name spoken shortly after "Which device?" completes the waiting action.
        val remembered = pending?.takeIf {
            SystemClock.elapsedRealtime() - it.second < 30_000L &&
                names().any { name -> name.equals(spoken, ignoreCase = true) }
        }
        val saved = remembered?.first?.copy(target = spoken)
        // Cleared on every route call, so any other utterance abandons the waiting action.
        pending = null
        val fast = saved ?: HybridCommandRouting.fast(text, engine.household(), context.recent())
        // For memory actions the local hub's current work is cancelled before the new job starts.
        if (fast?.action in setOf("REMEMBER", "RECALL", "FORGET")) engine.localHub.cancel()
        // Text with no fast match that is not an assistant candidate is left unclaimed.
        if (fast == null && !AssistantWords.candidate(text)) return false
        // The previous job is cancelled so only the newest request keeps running.
        job?.cancel()
        job = engine.scope.launch { AssistantRouter(fast, this@HouseholdAssistant, text).route(this) }
        return true
    }

    /**
     * Checks an interpreted action against the literal spoken text; each failed require throws
     * IllegalArgumentException whose message is meant to be spoken; NONE and CLARIFY pass after
     * registry validation.
     */
    fun validateProposal(text: String, action: AssistantAction) {
        LocalCommandRegistry.validate(action, engine.store.role)
        if (action.action in setOf("NONE", "CLARIFY")) return
        require(CommandSafety.actionable(text)) {
            "That sounds like a question, example or negative request; no command was executed."
        }
        // Each communication action needs one of its own keywords, whole-word and
        // case-insensitive; for example "ping the kitchen" proposed as CALL fails because "ping"
        // is not in the CALL list.
        val explicitWanted = when (action.action) {
            "CALL" -> Regex(
                "\\b(call|intercom|ring|blower|talk|speak|conversation|chat|a word with|connect me|put me through|in touch with|on the line)\\b",
                RegexOption.IGNORE_CASE
            ).containsMatchIn(text)
            "SPOKEN" -> Regex(
                "\\b(tell|say|let|relay|pass)\\b", RegexOption.IGNORE_CASE
            ).containsMatchIn(text)
            "MESSAGE" -> Regex(
                "\\b(send|message|text)\\b", RegexOption.IGNORE_CASE
            ).containsMatchIn(text)
            "SAY" -> Regex(
                "\\b(everyone|whole house|announce|broadcast)\\b", RegexOption.IGNORE_CASE
            ).containsMatchIn(text)
            "END", "STOP" -> Regex(
                "\\b(end|hang up|stop|cancel)\\b", RegexOption.IGNORE_CASE
            ).containsMatchIn(text)
            else -> true
        }
        require(
            explicitWanted
        ) { "Please say explicitly which household action you want." }
        // The target must come from the text, from household names, or from the most recent
        // action's target.
        require(NaturalCommands.targetGrounded(
            text,
            engine.household(),
            action.target,
            context.recent()?.target
        )) { "Which device did you mean?" }
        // Only negations at the very start are caught here, such as "please don't call the garage"
        // or "never arm the porch".
        require(!Regex(
            "^(?:please )?(?:don't|do not|never) (?:call|tell|text|message|delete|remove|cancel|arm|disarm|save|create)",
            RegexOption.IGNORE_CASE
        ).containsMatchIn(text)) { "I have not executed that negative request." }
        // Bulk removal needs the user to have said "all" or "every".
        require(!action.all ||
            Regex("\\b(all|every)\\b", RegexOption.IGNORE_CASE).containsMatchIn(text)
        ) { "Please explicitly say all if you want to remove every item." }
        // The proposed description must be contained in the spoken text, with the same transform
        // applied to both sides.
        if (action.action in setOf("REMINDER", "APPOINTMENT")) require(
            text.lowercase().replace(Regex(""), "").contains(
                action.text.lowercase().replace(Regex(""), "")
            )
        ) { "Please repeat the exact reminder or appointment description." }
        // A proposed time is checked the same way, and only when the proposal carries one.
        if (action.action in setOf("TIMER", "REMINDER", "APPOINTMENT") && action.time.isNotBlank()) {
            require(text.lowercase().replace(Regex(""), "").contains(
                action.time.lowercase().replace(Regex(""), "")
            )
            ) { "Please repeat the requested time." }
        }
        // Timer, reminder and memory actions need an explicit keyword, so a plain statement is not
        // stored as a reminder or fact.
        if (action.action in setOf("TIMER", "REMINDER", "REMEMBER", "FORGET")) {
            require(Regex(
                "\\b(timer|remind|remember|forget|reminder|ping|nudge)\\b",
                RegexOption.IGNORE_CASE
            ).containsMatchIn(text)) { "Please say the timer or memory request explicitly." }
        }
        // Free text must appear in the utterance case-insensitively, with curly apostrophes made
        // straight, which rejects text the interpreter added or reworded; bulk actions skip this
        // check.
        if (action.action in setOf(
                "SAY", "MESSAGE", "SPOKEN", "REMEMBER", "RECALL", "FORGET",
                "REPLY_CHAT", "DELETE_REMINDER", "DELETE_TIMER", "DELETE_APPOINTMENT"
            ) && !action.all
        ) {
            require(text.replace('’', '\'').contains(
                action.text.replace('’', '\''), ignoreCase = true
            )
            ) { "Please repeat the exact message or remembered item." }
        }
    }
    /**
     * Fast-route results are returned unvalidated, and only local-hub interpretations go through
     * validateProposal; forceAi skips both the fast router and the candidate filter.
     */
    suspend fun proposal(text: String, forceAi: Boolean = false): AssistantAction {
        val fast = if (forceAi) null
        else HybridCommandRouting.fast(text, engine.household(), context.recent())
        if (!forceAi && fast == null && !AssistantWords.candidate(text)) return AssistantAction("NONE")
        return fast ?: engine.localHub.interpret(text, names(), context.recent()).also {
            validateProposal(text, it)
        }
    }

    fun correction(text: String): Boolean {
        val now = SystemClock.elapsedRealtime()
        val clean = text.trim().trimEnd(*charArrayOf())
        confirmation?.let { saved ->
            confirmation = null
            // Before executing, records are re-read and compared with the snapshot taken when the
            // prompt was stored, so a yes cannot act on a list that has changed since.
            if (now - saved.at < 30_000 && clean.lowercase() in setOf("yes", "yes please", "confirm", "")) {
                job = engine.scope.launch {
                    try {
                        check(records(saved.action) == saved.records) {
                            "The saved items changed. Please repeat your request."
                        }; perform(saved.action, true)
                    } catch (cancelled: CancellationException) {
                        // Cancellation is rethrown so supersede and cancel can still stop the job;
                        // only other errors become spoken replies.
                        throw cancelled
                    } catch (error: Exception) {
                        reply(error.message ?: "Command was not completed.")
                    }
                }
                return true
            }
            // A late yes gets an explicit expiry message instead of being treated as new input.
            if (now - saved.at >= 30_000 &&
                clean.lowercase() in setOf("yes", "confirm", "")
            ) {
                reply("That confirmation expired. Please repeat the request.")
                return true
            }
            // Cancel and "never mind" are acknowledged here; any other text goes on unhandled.
            if (clean.lowercase() in setOf("", "cancel", "never mind")) {
                reply("Cancelled. Nothing was changed."); return true
            }
        }
        aliasConfirmation?.let { saved ->
            aliasConfirmation = null
            // Only yes, "yes please" or confirm within 30 seconds saves the alias; anything else
            // drops it.
            if (now - saved.third < 30_000 && clean.lowercase() in setOf("yes", "yes please", "confirm")) {
                job = engine.scope.launch {
                    try {
                        // Non-creator devices send ASSISTANT_ALIAS to the trusted, online root
                        // peer; the creator confirms locally and builds the same response shape.
                        val answer = if (engine.store.root != engine.store.publicKey) {
                            val host = engine.peers.value.firstOrNull {
                                it.member.key == engine.store.root && engine.store.trusted(it.member) &&
                                    it.online(System.currentTimeMillis())
                            } ?: error("The household alias host is unavailable.")
                            engine.assistantPacket(host, JSONObject().put("kind", "ASSISTANT_ALIAS")
                                .put("alias", saved.first).put("participantId", saved.second))
                        } else JSONObject().put("", true).put(
                            "aliases", engine.deviceAliases.confirm(
                                saved.first, saved.second, engine.household()
                            )
                        )
                        // The error text from the host is spoken if the save was refused.
                        check(answer.optBoolean("")) {
                            answer.optString("error", "Alias not saved")
                        }
                        // The returned alias map is applied locally on both paths.
                        engine.deviceAliases.accept(answer.getJSONObject("aliases"))
                        reply("Saved that device alias. Please repeat the command.")
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        reply(error.message ?: "Alias not saved.")
                    }
                }
                return true
            }
        }
        val match = Regex("^(?:no[, ]+)?(?:i meant|that means) (.+)$", RegexOption.IGNORE_CASE)
            .matchEntire(clean) ?: return false
        val earlier = unresolved
        // Without an unresolved target from the last 90 seconds, the phrase is not treated as a
        // correction.
        if (earlier == null || (now - earlier.second) >= 90_000) return false
        val result = HouseholdModel.named(engine.household(), match.groupValues[1])
        // Only a single person or station can take an alias; other results speak the error and
        // still count as handled.
        val targetId = when (val destination = result.destination) {
            is Destination.Person -> destination.id
            is Destination.Station -> destination.id
            else -> return reply(result.error).let { true }
        }
        // Stored, not saved: the user must say yes within 30 seconds for correction to save it.
        aliasConfirmation = Triple(earlier.first, targetId, now)
        unresolved = null
        reply("Use ${earlier.first} for ${result.matches.single().name}? Say yes to save this household alias.")
        return true
    }

    /**
     * Returns false for non-device commands and for targets that resolve, leaving normal handling;
     * returns true when it has taken over with a prompt.
     */
    fun deviceCommand(command: Command): Boolean {
        if (command.action !in setOf("TALK", "TELL", "MESSAGE", "CHIME")) return false
        // Everyone and household are no device names: TELL and CHIME reach the whole home (CommandExecution).
        if (command.action in setOf("TELL", "CHIME") && command.target in setOf("everyone", "household")) return false
        val result = HouseholdModel.named(engine.household(), command.target)
        if (result.destination != null) return false
        unresolved = command.target to SystemClock.elapsedRealtime()
        // Partial matches mean the name is ambiguous, so the user is asked for the full name.
        if (result.matches.isNotEmpty()) {
            return reply("${result.error} Use the full device name.").let { true }
        }
        // With no match at all, the local hub reinterprets "Call <name>" and the resolved guess is
        // offered; any failure falls back to the plain error.
        job = engine.scope.launch {
            try {
                val proposal = engine.localHub.interpret(
                    "Call ${command.target}", names(), null
                )
                val resolved = HouseholdModel.named(
                    engine.household(), proposal.target
                )
                require(proposal.action == "CALL" && resolved.destination != null)
                reply("Did you mean ${resolved.matches.single().name}? Say I meant followed by the full device name to confirm.")
            } catch (interruption: CancellationException) {
                throw interruption
            } catch (_: Exception) {
                reply("${result.error} Say I meant followed by the full device name.")
            }
        }
        return true
    }
    /**
     * Matches the whole trimmed text, e.g. "could you call them?" or "actually, tell the garage
     * too", but not "call the kitchen".
     */
    fun followUp(text: String) =
        Regex(
            "^(?:(?:can|could) you )?call (?:it|them|that room)[.!?]?$",
            RegexOption.IGNORE_CASE
        ).matches(text.trim()) ||
            Regex(
                "^(?:actually[, ]+)?(?:tell|message) .+ (?:too|also|as well)[.!?]?$",
                RegexOption.IGNORE_CASE
            ).matches(text.trim())

    /**
     * A string snapshot of the items a confirmed action depends on, compared as plain strings on
     * yes; other actions have no snapshot.
     */
    private fun records(action: AssistantAction) = when (action.action) {
        "DELETE_TIMER", "DELETE_REMINDER" -> JSONArray(
            AssistantSchedules(engine.context).items().filter { it.optBoolean("timer") ==
                (action.action == "DELETE_TIMER") }
        ).toString()
        "APPOINTMENT", "DELETE_APPOINTMENT" -> AppointmentJson.encode(
            engine.commandRuntime.appointmentItems()
        )
        else -> ""
    }
    /**
     * A stored action, its record snapshot and the elapsed-realtime stamp used for the 30-second
     * window.
     */
    private data class Confirmation(
        val action: AssistantAction,
        val records: String,
        val at: Long
    )

    /**
     * Order matters: normalise, check edition and registry, check microphone, run previews that
     * may throw, then maybe prompt, then claim the gate and execute; confirmed is true only when
     * called from a yes reply.
     */
    internal suspend fun perform(request: AssistantAction, confirmed: Boolean = false) {
        /**
         * Example: CANCEL_TIMER with text "all" becomes DELETE_TIMER with all set and empty text;
         * any other text gives a non-bulk deletion.
         */
        val action = when (request.action) {
            "CANCEL_TIMER" -> request.copy(
                action = "DELETE_TIMER", text = "", all = request.text == "all"
            )
            else -> request
        }
        Edition.requireAction(action.action)
        LocalCommandRegistry.validate(action, engine.store.role)
        val command = LocalCommandRegistry.byCode(action.action)
            ?: throw IllegalStateException("That command is not registered.")
        if (action.action in setOf("CALL", "ANSWER") && !engine.audio.permission()) {
            throw IllegalStateException(
                "Allow microphone access in Android settings before starting or answering a call."
            )
        }
        if (action.action == "APPOINTMENT") {
            // The preview result is not used here, so it runs only for its effects before any
            // confirmation is stored.
            engine.commandRuntime.appointmentPreview(action)
        }

        if (action.action in setOf("DELETE_REMINDER", "DELETE_TIMER")) {
            // Timers or reminders are sorted by due time before choosing; the choice is not used
            // here, so it runs before any prompt is stored.
            ScheduleDeletion.choose(
                AssistantSchedules(engine.context).items()
                    .filter { it.optBoolean("timer") == (action.action == "DELETE_TIMER") }
                    .sortedBy { it.optLong("due") }
                    .map { it.getString("text") }, action.text, action.all
            )
        }
        if (action.action == "DELETE_APPOINTMENT") {
            // Appointments are sorted by time and matched by description in the same way.
            ScheduleDeletion.choose(
                engine.commandRuntime.appointmentItems()
                    .sortedBy { it.at }
                    .map { it.description },
                action.text, action.all
            )
        }
        /**
         * Commands marked "always" prompt every time, and "bulk" ones only when all is set; the
         * saved action is run later with confirmed true.
         */
        if (!confirmed && (command.confirmation == "always" ||
                (command.confirmation == "bulk" && action.all))
        ) {
            confirmation = Confirmation(action, records(action), SystemClock.elapsedRealtime())
            val prompt = when (action.action) {
                "FORGET" -> "Forget the saved fact about ${action.text}? Say yes or no."
                "DELETE_TIMER" -> "Delete all timers on ${engine.store.name}? Say yes or no."
                "DELETE_REMINDER" -> "Delete all reminders on ${engine.store.name}? Say yes or no."
                "DELETE_APPOINTMENT" ->
                    "Delete all appointments on ${engine.store.name}? Say yes or no."
                "APPOINTMENT" -> "Save ${engine.commandRuntime.appointmentPreview(action).spoken()}? Say yes or no."
                "ARM", "DISARM" -> "${if (action.action == "") "" else "Disarm"} ${action.target}? Say yes or no."
                else -> "Confirm this action? Say yes or no."
            }
            return reply(prompt)
        }
        /**
         * The data-class string includes every field, so only fully identical actions share a gate
         * key.
         */
        val key = action.toString()
        if (!executionGate.claim(key)) return reply("I am already handling that request.")
        try {
            command.execute(action) { executeRegistered(it) }
        } catch (error: Exception) {
            // The gate is told about the failure before the error is rethrown to the caller.
            executionGate.failed(key)
            throw error
        }
    }

    /**
     * Runs one registered action; targets that are blank, "them" or "that room" take the most
     * recent action's target.
     */
    private suspend fun executeRegistered(request: AssistantAction) {
        val action = if (request.target.lowercase() in setOf("", "them", "that room")) {
            request.copy(target = context.recent()?.target.orEmpty())
        } else request
        // These actions need a target, so they are parked in pending and route completes them from
        // the next spoken device name.
        if (action.action in setOf("CALL", "SPOKEN", "MESSAGE", "STATUS") && action.target.isBlank()) {
            pending = action to SystemClock.elapsedRealtime()
            reply("Which device?")
            return
        }
        // Most branches end at the context.remember call at the bottom; branches that return early
        // skip it or remember the action themselves.
        when (action.action) {
            "UNREAD_CHAT" -> if (!engine.chatVoice.route("do i have any new messages"))
                error("Check failed.")
            "READ_CHAT" -> if (!engine.chatVoice.route("read my messages")) error("Check failed.")
            "REPLY_CHAT" -> if (!engine.chatVoice.route("reply ${action.text}"))
                error("Check failed.")
            "HELP" -> { engine.commandRuntime.showCommandHelp.value = true
                reply("Commands are shown on screen.") }
            "CLARIFY" -> reply(action.text.ifBlank { "Which device or saved item did you mean?" }.take(240))
            "RECALL", "REMEMBER", "FORGET" -> {
                // Memory lives on the household creator; other devices relay to it.
                suspend fun fetch(packet: JSONObject) = when {
                    // The creator answers from local memory; other devices relay to the trusted
                    // root peer and refuse if it is offline.
                    engine.store.root == engine.store.publicKey -> memoryRequest(packet)
                    else -> {
                        val host = engine.peers.value.firstOrNull {
                            it.member.key == engine.store.root && engine.store.trusted(it.member)
                        } ?: error("The household memory host is unavailable.")
                        // Kept separate from the lookup so the offline message can name the host.
                        check(host.online(System.currentTimeMillis())) {
                            "${host.member.name}, the household memory host, is offline. Nothing was changed."
                        }
                        engine.assistantPacket(host, packet)
                    }
                }
                val packet = JSONObject().put("kind", "ASSISTANT_MEMORY")
                    .put("operation", when (action.action) {
                        "REMEMBER" -> "put"
                        "FORGET" -> "forget"
                        else -> "query"
                    }).put("text", action.text)
                var response = fetch(packet)
                // A RECALL that succeeded with no facts asks the local hub to pick a known
                // subject, then queries once more with it; hub errors are ignored and the empty
                // answer stands.
                if (action.action == "RECALL" && response.optBoolean("")) {
                    val facts = response.optJSONArray("facts")
                    if (facts != null && facts.length() == 0) {
                        val subjects = response.optJSONArray("subjects")?.let { array ->
                            List(array.length()) { array.getString(it) }
                        } ?: emptyList()
                        val subject = try {
                            engine.localHub.memorySubject(action.text, subjects)
                        } catch (error: CancellationException) {
                            throw error
                        } catch (_: Exception) {
                            null
                        }
                        // The packet is copied through its string form, so only the copy gets the
                        // new text.
                        if (subject != null) response = fetch(JSONObject(packet.toString()).put("text", subject))
                    }
                }
                check(response.optBoolean("")) {
                    response.optString("error", "Household memory unavailable")
                }
                val facts = response.optJSONArray("facts")
                // Put and forget responses carry no facts array and speak their detail; otherwise
                // facts are joined with "; ".
                reply(if (facts == null) response.getString("detail")
                else if (facts.length() == 0) "I have no saved fact about that item."
                else List(facts.length()) { facts.getJSONObject(it).getString("body") }
                    .joinToString("; "))
            }
            "CHIME" -> {
                // An unresolved target returns without remembering the action; a resolved one with
                // no outputs throws.
                val outputs = engine.destinations(destination(action.target) ?: return)
                require(outputs.isNotEmpty()) { "That device is unavailable." }
                outputs.forEach(engine::chime)
            }
            "CALL" -> {
                val destination = destination(action.target) ?: return
                // Calls need exactly one device, so the whole-home destination is refused.
                require(destination !is Destination.Everyone) { "Which single device should I call?" }
                HomeService.prepareConversation(engine.context)
                engine.call(destination)
                // "Calling" is shown only if a conversation exists after engine.call.
                if (engine.conversations.state.value != null) {
                    engine.status.value = "Calling ${action.target}."
                }
            }
            "VOICE_MESSAGE" -> {
                val destination = destination(action.target) ?: return
                // Arrival messages are allowed only for personal devices.
                require(!action.arrival || destination is Destination.Person) {
                    "Only personal devices can arrive home."
                }
                engine.commandRuntime.composer.value = destination to action.arrival
                HomeService.notifyMessage(
                    engine.context, "Garrizo", "Open Garrizo to record or type your message."
                )
                reply("Open the message composer to record your message.")
            }
            "ANSWER", "DECLINE" -> {
                val active = engine.conversations.state.value
                // CallControl decides from the current call state; hands-free capture is paused
                // before answering or declining.
                if (CallControl.allowed(action.action, active?.state)) {
                    engine.handsFree.pauseCapture()
                    engine.answerIncoming(action.action == "ANSWER")
                } else reply("No incoming call.")
            }
            "MUTE", "UNMUTE" -> {
                val active = engine.conversations.state.value
                require(active?.state == "CONNECTED") { "No connected call." }
                // Mute is toggled only when the state differs, so saying MUTE twice leaves the
                // call muted.
                if (active.muted != (action.action == "MUTE")) engine.conversations.mute()
                reply(if (action.action == "MUTE") "Call muted." else "Call unmuted.")
            }
            "SPOKEN" -> { spoken(destination(action.target) ?: return, action.text); context.remember(action); return }
            "SAY" -> { if (action.text.isBlank()) return reply("What should I announce?"); announce(action.text) }
            "APPOINTMENT_DIALOG" -> withContext(Dispatchers.Main) {
                engine.commandRuntime.executeFromMain("Save appointment")
            }
            "END" -> reply(engine.conversations.state.value?.let {
                engine.conversations.end(); "Call ended."
            } ?: "No active call.")
            "UPDATES" -> withContext(Dispatchers.Main) { engine.commandRuntime.checkAppUpdate() }
            "VISION" -> {
                // Vision runs only with the experimental AI setting on; a camera request updates
                // the stored facing first.
                if (!engine.experimentalAi.value) {
                    reply("Vision is off. Enable it in Settings.")
                } else {
                    if (action.camera.isNotBlank()) {
                        val front = action.camera == "front"
                        // While a camera session is open, the facing may only be restated, not
                        // changed.
                        if (engine.arming.cameraInUse.value) {
                            check(front == VisionCameraSettings.front(engine.context)) {
                                "Close the current camera session before switching cameras."
                            }
                        }
                        VisionCameraSettings.setFront(engine.context, front)
                    }
                    engine.visionQuestions.ask(
                        action.text.ifBlank { "Describe what is visible in this camera image." },
                        action.target, (engine.context as GarrizoApp).appInUse
                    )
                }
            }
            "TIMERS" -> reply(AssistantSchedules(engine.context).description())
            "DEVICES" -> {
                // This device is listed first, followed by trusted peers marked online or offline.
                val now = System.currentTimeMillis()
                reply((listOf("${engine.store.name}: this device") + engine.peers.value
                    .filter { engine.store.trusted(it.member) }.map {
                        "${it.member.name}: ${if (it.online(now)) "online" else "offline"}"
                    }).joinToString("; "))
            }
            "AI_STATUS" -> {
                val endpoint = engine.householdAi.endpoint()
                reply(endpoint?.let {
                    // The health call runs in this coroutine; its exceptions propagate to the
                    // caller of perform.
                    val health = HubHttp.call(it.base, it.token, "/health", null)
                    "${it.name}: ${if (health.optBoolean("model_loaded")) "AI is ready" else health.optString("state", "not ready")}."
                } ?: "No trusted AI host is available right now.")
            }
            "REPEAT" -> engine.repeatLast()
            "STATUS" -> {
                val destination = destination(action.target) ?: return
                val targets = when (destination) {
                    is Destination.Person -> setOf(destination.id)
                    is Destination.Station -> setOf(destination.id)
                    else -> emptySet()
                }
                // The targets set is empty for whole-home destinations, so those fall through to
                // the peer lookup.
                if (engine.store.self.participantId in targets) {
                    reply("${engine.store.name} is online, version 0.4.144.")
                } else {
                    val peer = engine.peers.value.firstOrNull {
                        it.member.participantId in targets && engine.store.trusted(it.member)
                    } ?: error("I couldn't find that device.")
                    if (!peer.online(System.currentTimeMillis())) {
                        // Seconds since the peer was last seen, clamped at zero when the stored
                        // time is ahead of this clock.
                        reply("${peer.member.name} is offline. Last seen ${(System.currentTimeMillis() - peer.seen).coerceAtLeast(0) / 1_000}")
                    } else {
                        val status = engine.assistantPacket(
                            peer, JSONObject().put("kind", "ASSISTANT_STATUS")
                        )
                        // The extra sentence is added only when the action text is "updates", by
                        // comparing the peer's versionCode with a fixed number.
                        reply("${peer.member.name} is responding, version ${status.getString("version")}.${
                            if (action.text == "updates") {
                                if (status.getInt("versionCode") < 177)
                                    " It is older than this device." else
                                    " It is not older than this device; a newer published release has not been checked."
                            } else ""
                        }")
                    }
                }
            }
            "CLOCK" -> reply(
                LocalClockQuestions.answer(action.text)
                    ?: "Ask for the current time, day or date."
            )
            "APPOINTMENTS" -> engine.commandRuntime.appointmentAction(action).let(::reply)
            "APPOINTMENT" -> engine.commandRuntime.appointmentAction(action).let(::reply)
            "DELETE_REMINDER", "DELETE_TIMER" -> reply(AssistantSchedules(engine.context).delete(
                ScheduleDelete(
                    if (action.action == "DELETE_TIMER") "timer" else "reminder",
                    action.text, action.all
                )
            ))
            "DELETE_APPOINTMENT" -> engine.commandRuntime.appointmentAction(action).let(::reply)
            "CANCEL_TIMER" -> AssistantSchedules(engine.context).cancel(action.text == "all").let {
                // A count of zero gives the "no active" message instead of a count.
                reply(if (it == 0) "No active timers or reminders." else "Cancelled $it timer/reminder${if (it == 1) "" else ""}.")
            }
            "AWAY", "HOME" -> {
                // The reply repeats whatever status the presence change left.
                engine.setPersonalPresence(if (action.action == "HOME") "HOME" else "AWAY")
                reply(engine.status.value)
            }
            "ARM", "DISARM" -> engine.armingCommand(ArmWords.parse(
                "${if (action.action == "") "" else "disarm "}${action.target}"
            ) ?: error("Which station?"))
            "TIMER", "REMINDER" -> {
                val schedules = AssistantSchedules(engine.context)
                // The due time is parsed from the time text; timers are labelled "Timer", and
                // reminders use their own text.
                val due = AssistantTime.due(action.time)
                schedules.add(
                    due,
                    when (action.action) { "TIMER" -> "Timer"; else -> action.text },
                    action.action == "TIMER"
                )
                reply(
                    "${if (action.action == "TIMER") "Timer set" else "Reminder saved"} for " +
                        "${schedules.localTime(due)}${engine.store.name}." +
                        if (schedules.exact()) "" else " Android may deliver it a little late; allow Alarms & reminders in Android settings for exact timing."
                )
            }
            "MESSAGE" -> {
                // A blank message body asks for the text, and the action is not remembered.
                val destination = destination(action.target) ?: return
                if (action.text.isBlank()) {
                    reply("What should I tell ${action.target}?")
                    return
                }
                message(destination, action.text)
                context.remember(action)
                return
            }
            "STOP" -> { engine.stopAllAudio(); context.clear(); reply("Stopped.") }
            else -> error("That action is not available.")
        }
        // Recorded so the next pronoun or follow-up command can refer to this target.
        context.remember(action)
    }

    /**
     * Launched and not awaited; the announcement result is spoken when it arrives.
     */
    fun spoken(destination: Destination, text: String) { engine.scope.launch {
        reply(engine.assistantAnnouncement(text, destination))
    } }
    /**
     * Launched and not awaited; sending and its replies happen inside MessageSender.
     */
    fun message(destination: Destination, text: String) { engine.scope.launch {
        MessageSender(destination, this@HouseholdAssistant, text).send()
    } }
    /**
     * The spoken announcement and the optional household chat copy run as independent coroutines.
     */
    fun announce(text: String) {
        engine.scope.launch { reply(engine.assistantAnnouncement(text)) }
        if (engine.chat.announcements) engine.scope.launch {
            // A failed chat save is logged by exception class name only and does not affect the
            // spoken announcement.
            runCatching { engine.chat.send("household", text, true) }.onFailure {
                engine.diagnostics.event("CHAT_ANNOUNCEMENT_NOT_SAVED", it.javaClass.simpleName)
            }
        }
    }
}
