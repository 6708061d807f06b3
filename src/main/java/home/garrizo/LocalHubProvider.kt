/*
 * Connects the app to a household AI host over HTTP. The host comes either from engine.householdAi
 * or from HubDiscovery using the stored pairing token, checked with HubIdentity. Settings live in
 * a private SharedPreferences file, and every change cancels running work and calls refresh, which
 * rebuilds discovery and resets the available status flow. interpret and memorySubject are
 * one-shot suspend chat completions, while ask launches a streaming answer on engine.scope that
 * publishes partial text to answer and engine.status. An epoch counter, bumped by cancel and by
 * each ask, makes stale streams and callbacks drop their output instead of overwriting newer
 * state.
 */
package home.garrizo

import ai.garrizo.common.HubDiscovery
import ai.garrizo.common.HubHttp
import ai.garrizo.common.HubIdentity

import android.content.Context

import java.io.File
import java.io.IOException
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

class LocalHubProvider(private val engine: Engine) {
    private val prefs = engine.context.getSharedPreferences("local-ai-hub", Context.MODE_PRIVATE)
    private var discovery: HubDiscovery? = null
    private var session: HubHttp.StreamSession? = null
    private var task: Job? = null
    /**
     * Generation counter: each ask captures ++epoch and writes answer, status, session or speech
     * only while its value still matches, so cancel silences an in-flight stream even before its
     * coroutine stops.
     */
    private var epoch = 0
    val available = MutableStateFlow("Local AI Hub disabled")
    val answer = MutableStateFlow("")

    val enabled: Boolean
        get() = Edition.allows(Capability.CONVERSATIONAL_AI) && prefs.getBoolean("enabled", true)
    val token: String
        get() = prefs.getString("token", "") ?: ""
    val fallback: String
        get() = prefs.getString("base", "") ?: ""
    val busy: Boolean
        get() = task?.isActive == true

    /**
     * Building discovery at construction makes available reflect the stored settings at once
     * rather than keeping the initial disabled text.
     */
    init { refresh() }

    fun setEnabled(value: Boolean) {
        cancel()
        prefs.edit().putBoolean("enabled", value).apply()
        refresh()
    }

    fun configure(base: String, secret: String) {
        // The secret must be exactly 64 lowercase hex characters, so uppercase or surrounding
        // whitespace is rejected here. A blank base is accepted and stored as empty, meaning no
        // fallback. Validation runs before cancel, so a rejected call leaves running work and
        // stored settings untouched.
        require(secret.length == 64 && secret.all { it in "0123456789abcdef" }) { "Use the Hub pairing token" }
        if (base.isNotBlank()) HubHttp.checkedBase(base)
        cancel()
        prefs.edit().putString("base", base.trim()).putString("token", secret.trim()).apply()
        refresh()
    }

    fun refresh() {
        // Closes the previous discovery before replacing it, since refresh runs on every setting
        // change and after every failed ask.
        discovery?.close()
        discovery = null
        available.value = when {
            !enabled -> "Local AI Hub disabled"
            // No discovery is created here, so endpoint() can only use engine.householdAi, because
            // its discovery branch needs both a discovery object and a 64-character token.
            token.length != 64 -> "Finding trusted household AI hosts"
            else -> try {
                discovery = HubDiscovery(engine.context, token)
                "Finding trusted household AI hosts"
            } catch (_: Exception) { "Discovery unavailable" }
        }
    }

    fun cancel() {
        // Incrementing first means a chunk callback racing with this cancel already sees a
        // mismatch and discards its text.
        epoch += 1
        session?.cancel(); session = null
        task?.cancel(); task = null
    }

    fun route(question: String): Boolean {
        // Returns false when disabled or when LocalHubRouting.visual flags the question, leaving
        // it to the caller; true only means ask was called, which may still refuse on length or a
        // busy task.
        if (!enabled || LocalHubRouting.visual(question)) return false
        ask(question)
        return true
    }

    fun check() {
        if (!enabled) { available.value = "Local AI Hub disabled"; return }
        engine.scope.launch {
            available.value = try {
                val endpoint = endpoint()
                val health = HubHttp.call(endpoint.base, endpoint.token, "/health", null)
                // A loaded model gives "<name> ready"; otherwise the host's state is shown, e.g.
                // "Standalone Hub: loading". Any failure, including endpoint() giving up, becomes
                // the generic no-host message.
                if (health.optBoolean("model_loaded")) "${endpoint.name} ready"
                else "${endpoint.name}: ${health.optString("state")}"
            } catch (_: Exception) { "No ready AI host — check AI Hosting on your chosen device" }
        }
    }

    private suspend fun endpoint(): AiEndpoint {
        Edition.require(Capability.CONVERSATIONAL_AI)
        // Up to six rounds with 500 ms pauses, about three seconds plus call time, before failing;
        // each round tries engine.householdAi first and falls back to discovery only when it
        // returns null.
        repeat(6) {
            engine.householdAi.endpoint()?.let { return it }
            discovery?.takeIf { token.length == 64 }?.let { discovered ->
                try {
                    val endpoint = discovered.endpoint(fallback)
                    // Only IOException from lookup or verification is swallowed to retry; other
                    // exceptions leave endpoint() immediately.
                    HubIdentity.verify(endpoint, token)
                    return AiEndpoint(endpoint!!, token, "Standalone Hub")
                } catch (_: IOException) {}
            }
            delay(500)
        }
        // Throws IllegalStateException: check and ask turn it into status text, while interpret
        // and memorySubject pass it to their callers.
        error("No trusted AI host is available; hosting may still be loading")
    }

    suspend fun interpret(text: String, names: List<String>, recent: AssistantAction?): AssistantAction {
        if (!enabled) error("AI interpretation is unavailable. Try Call followed by the device name.")
        val endpoint = endpoint()
        val household = engine.household()
        // Model context holds the current device, date, time zone, device list with station or
        // personal roles, and aliases mapped from ids to display names, with unmatched ids
        // becoming "unknown".
        val deviceContext = JSONObject().put("current_device", engine.store.name).put("role", engine.store.role)
            .put("local_date", LocalDate.now().toString())
            .put("timezone", ZoneId.systemDefault().id)
            .put("devices", JSONArray(HouseholdModel.names(household).map { name ->
                JSONObject().put("name", name.name).put("role",
                    if (name.destination is Destination.Station) "station (fixed in place)" else "personal (can arrive home)")
            }))
            .put("aliases", JSONObject(household.aliases.mapValues { (_, id) -> HouseholdModel.names(household).firstOrNull { it.destination is Destination.Person && it.destination.id == id || it.destination is Destination.Station && it.destination.id == id }?.name ?: "unknown" }))
            .put("active_call", engine.conversations.state.value?.state ?: "none")
            .put("vision_enabled", engine.experimentalAi.value)
            .put("memory_policy", "Household facts are fetched only by the registered memory handlers; do not invent facts or include unrelated private information.")
        // Saved reminders and appointments are added only when the text contains one of these
        // keywords, keeping the prompt small otherwise.
        if (Regex("delete|remove|cancel|reminder|calendar|appointment", RegexOption.IGNORE_CASE).containsMatchIn(text)) {
            val stop = setOf("delete","remove","cancel","reminder","reminders","appointment","appointments","calendar","about","the","my","all","every","please","what","tomorrow","today","show","have","that","with","from")
            // Splits on anything that is not a letter or digit and keeps words of three or more
            // characters outside stop. For example, "Delete the milk reminder" yields ["milk"], so
            // only items containing "milk" (ignoring case) are listed, at most four of each kind,
            // each cut to 100 characters. If no word survives, both lists are empty but the counts
            // are still sent.
            val words = Regex("[^\\p{L}\\p{N}]+").split(text.lowercase(), 0).filter { it.length >= 3 && it !in stop }
            deviceContext.put("saved_reminder_count", AssistantSchedules(engine.context).items().size)
                .put("saved_appointment_count", engine.commandRuntime.appointmentItems().size)
                .put("saved_reminders", JSONArray(AssistantSchedules(engine.context).items().filter { item -> words.any { item.getString("text").contains(it, true) } }.take(4).map { JSONObject().put("description", it.getString("text").take(100)).put("timer", it.optBoolean("timer")) }))
                .put("saved_appointments", JSONArray(engine.commandRuntime.appointmentItems().filter { item -> words.any { item.description.contains(it, true) } }.take(4).map { JSONObject().put("description", it.description.take(100)).put("date", it.at.toLocalDate().toString()) }))
        }
        val availableCommands = LocalCommandRegistry.promptFor(text)
        val examples = LocalCommandRegistry.examplesFor(text, names.firstOrNull() ?: engine.store.name)
        val system = "You translate Australian English requests for Garrizo Home, a private local household intercom, chat, calendar and AI app. Propose ONE registered command; application code validates and executes it. Return ONLY JSON {\"action\":\"COMMAND_ID\",\"arguments\":{}}. Argument names/types must exactly match the registry. Never claim execution. Tell/say to a device means spoken announcement; text/message means chat. Get someone on the intercom means CALL_DEVICE. Preserve literal message, description, query and time words; do not paraphrase them. query is a short literal substring of the user's request, such as milk. Set all=true ONLY if user explicitly says all/every. Date may be today/tomorrow or the requested calendar date. Station devices stay in place and cannot arrive home. Never set all=true for a named item; omit optional arguments unless requested. A known named device is enough: do not ask again. The saved-item lists may be partial; propose the requested action and let code resolve actual records. What can you see means VISION_CAPTURE, not CLARIFY. Use CLARIFY only for genuinely missing actions/devices/details; use NONE for ordinary knowledge questions, explanations, writing and general conversation. Do not turn negative requests, quoted examples or hypothetical commands into actions. Available commands: $availableCommands Examples: $examples Live local context: $deviceContext Temporary reference: ${recent?.let { "${it.action}, ${it.target}" } ?: "none"}"
        // Caps prompt plus user text at 8192 characters; exceeding it throws
        // IllegalArgumentException before any network call.
        require(system.length + text.length <= 8192) { "Command context is too large. Please use a shorter request." }
        // Temperature 0 and a 128-token limit ask for a short, repeatable reply holding one JSON
        // command, which AssistantRegistry.decode parses.
        val body = JSONObject().put("messages", JSONArray()
            .put(JSONObject().put("role", "system").put("content", system))
            .put(JSONObject().put("role", "user").put("content", text)))
            .put("max_tokens", 128).put("temperature", 0)
        val response = HubHttp.call(endpoint.base, endpoint.token, "/v1/chat/completions", body).getString("text")
        return AssistantRegistry.decode(response)
    }

    suspend fun memorySubject(question: String, subjects: List<String>): String? {
        if (subjects.isEmpty() || !enabled) return null
        val endpoint = endpoint()
        val system = "Select the single saved household subject matching this question. Reply only JSON {\"subject\":\"exact listed subject\"}, or {\"subject\":\"\"} for no match or ambiguity. Never invent facts. Subjects: ${JSONArray(subjects)}"
        val body = JSONObject().put("messages", JSONArray()
            .put(JSONObject().put("role", "system").put("content", system))
            .put(JSONObject().put("role", "user").put("content", question)))
            .put("max_tokens", 64).put("temperature", 0)
        val response = HubHttp.call(endpoint.base, endpoint.token, "/v1/chat/completions", body)
            .getString("text").trim()
        // Strips an optional markdown code fence before parsing; malformed JSON throws
        // JSONException to the caller. A reply naming a subject not exactly in the list, or an
        // empty one, returns null, so "```json {"subject":"Car"}```" yields "Car" only if subjects
        // contains "Car".
        val decoded = JSONObject(response.removePrefix("```json").removePrefix("```").removeSuffix("```").trim()).optString("subject")
        return decoded.takeIf { it in subjects }
    }

    fun ask(question: String, syntheticPhase: String? = null) {
        if (!enabled) { engine.status.value = "Local AI Hub is disabled"; return }
        // These guards run before epoch changes, so a refused ask leaves the running one intact; a
        // second ask is rejected, not queued.
        if (question.isBlank() || question.length > 1000) { engine.status.value = "Ask a question of 1–1000 characters"; return }
        if (task?.isActive == true) { engine.status.value = "The AI host is answering; say stop speaking to cancel"; return }
        val generation = ++epoch
        // Stored so cancel can abort the HTTP stream itself, not just the coroutine.
        val streamSession = HubHttp.StreamSession().also { session = it }
        answer.value = ""
        engine.status.value = "Finding a ready household AI host…"
        // The session is cleared in finally only while this generation is current, so a newer
        // ask's session is never erased by an older task.
        task = engine.scope.launch {
            val startedMs = System.currentTimeMillis()
            val responseBuilder = StringBuilder()
            try {
                val endpoint = endpoint()
                available.value = "${endpoint.name} connected"
                engine.status.value = "Asking ${endpoint.name}…"
                // Stream the answer so partial output shows while the host is still generating.
                val body = JSONObject().put("messages", JSONArray()
                    .put(JSONObject().put("role", "system").put("content", "You are a helpful local assistant. Answer accurately and concisely. Never claim to execute device actions."))
                    .put(JSONObject().put("role", "user").put("content", question))).put("max_tokens", 64).put("temperature", 0)
                // Chunks are appended in arrival order and republished each time, so answer always
                // holds the whole text so far.
                val final = HubHttp.stream(endpoint.base, endpoint.token, body, { chunk ->
                    if (generation == epoch) {
                        responseBuilder.append(chunk)
                        answer.value = responseBuilder.toString()
                        engine.status.value = answer.value
                    }
                }, streamSession)
                if (generation == epoch) {
                    // The final "text" from the stream result replaces the accumulated chunks, so
                    // the shown and spoken answer is the host's complete reply.
                    answer.value = final.getString("text"); engine.status.value = answer.value
                    available.value = "${endpoint.name} ready"
                    if (syntheticPhase != null) {
                        // syntheticPhase becomes part of a file name, so it must be 1–40 letters,
                        // digits, underscores or hyphens; a mismatch throws into the failure
                        // branch, where the same check skips logging.
                        require(syntheticPhase.matches(Regex("""[A-Za-z0-9_-]{1,40}"""))) { "Failed requirement." }
                        val record = JSONObject().put("question", question).put("desktop_off_user_attested", syntheticPhase == "HomeDesktopOff")
                            .put("started_ms", startedMs).put("client_elapsed_seconds", (System.currentTimeMillis() - startedMs) / 1000.0)
                            .put("response", final).put("success", true)
                        // Locks on this instance so concurrent tasks append whole JSONL lines, one
                        // record per line, in the app's external files directory.
                        synchronized(this@LocalHubProvider) {
                            File(engine.context.getExternalFilesDir(null), "hub-acceptance-$syntheticPhase.jsonl")
                                .appendText("$record\n")
                        }
                    }
                    // Speech starts on the main thread, and epoch is checked again there because
                    // cancel may have run during the dispatcher switch.
                    withContext(Dispatchers.Main) {
                        if (generation == epoch) engine.speakVisionAnswer(answer.value)
                    }
                }
            } catch (error: CancellationException) { throw error
            } catch (error: Exception) {
                // Cancellation is rethrown above so cancel never looks like a host failure; other
                // errors are reported only for the current generation.
                if (generation == epoch) {
                    if (syntheticPhase != null && syntheticPhase.matches(Regex("""[A-Za-z0-9_-]{1,40}"""))) {
                        File(engine.context.getExternalFilesDir(null), "hub-acceptance-$syntheticPhase.jsonl")
                            .appendText(JSONObject().put("question", question).put("started_ms", startedMs).put("success", false)
                                .put("error", error::class.java.simpleName).toString() + "\n")
                    }
                    // Invalidates discovery and then rebuilds it through refresh, which replaces
                    // this available text with the discovery status, so the next ask searches
                    // again.
                    discovery?.invalidate(); available.value = "AI host unavailable"
                    engine.status.value = "Local AI unavailable or timed out. Intercom commands still work."
                    refresh()
                }
            } finally { if (generation == epoch) session = null }
        }
    }
}
