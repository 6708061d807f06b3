/*
 * Collects diagnostic events on the device, keeps them on disk and posts them in batches over
 * HTTP, with a separate priority path for speech-test and wake-flow results. Events from record go
 * into a bounded in-memory queue; a drain coroutine appends them to the journal, and a
 * single-threaded uploader sends journal batches and acknowledges them by sequence number. Speech
 * and wake events skip the queue: they are persisted to an outbox and sent one at a time by their
 * own loop. All three loops suspend until diagnostics are enabled and runtimeActive(true) has been
 * called, while state and speechDelivery report progress.
 */
package home.garrizo

import android.content.Context
import android.os.Build
import android.os.SystemClock
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.min

class DevelopmentTelemetry(private val context: Context, private val store: Store) {
    private val prefs = context.getSharedPreferences("development-telemetry", Context.MODE_PRIVATE)
    /**
     * Enabled needs both the release flag and the stored opt-in; "Never" and "None" are the
     * sentinel values that later code compares against.
     */
    val state = MutableStateFlow(TelemetryState(
        enabled = ReleaseExperience.current.diagnostics && prefs.getBoolean("productionDiagnosticOptIn", false),
        lastUpload = prefs.getString("lastUpload", "Never")!!,
        session = prefs.getString("session", "None")!!,
    ))
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * One-at-a-time dispatch keeps upload calls from overlapping; the gate mutex also keeps them
     * apart from clear.
     */
    private val uploadScope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    /**
     * With 4096 slots full, record does not block; the event is counted in dropped instead.
     */
    private val queue = ArrayBlockingQueue<JSONObject>(4096)
    private val dropped = AtomicLong()
    private val journal by lazy { TelemetryJournal(File(context.filesDir, "development-diagnostics")) }
    private val gate = Mutex()
    /**
     * A conflated channel holds at most one pending wake-up, so many uploadNow calls made before
     * the loop wakes lead to a single upload.
     */
    private val trigger = Channel<Unit>(Channel.CONFLATED)
    private val identity = store.self.id
    val speechDelivery = MutableStateFlow("Priority speech delivery ready")
    private val speechOutbox by lazy { PrioritySpeechOutbox(File(context.filesDir, "speech-priority")) }
    private val speechScope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    private val speechTrigger = Channel<Unit>(Channel.CONFLATED)
    /**
     * Holds the elapsedRealtime of the last recorded event per name and drives the once-a-minute
     * throttle outside a session.
     */
    private val idleRecorded = ConcurrentHashMap<String, Long>()
    private val runtime = MutableStateFlow(false)

    init {
        speechScope.launch {
            awaitRuntime()
            // On first activation, speech events still in the journal are copied into the outbox;
            // a failure here is only reported, and the loop still starts.
            runCatching { journal.pendingSpeech().forEach(speechOutbox::persist) }
                .onFailure { speechDelivery.value = "Legacy speech recovery: ${it.javaClass.simpleName}" }
            var failures = 0
            while (isActive) {
                try {
                    awaitRuntime()
                    val event = speechOutbox.next()
                    // When the outbox is empty, wait up to 60 s for a trigger and then check the
                    // outbox again.
                    if (event == null) withTimeoutOrNull(60_000) { speechTrigger.receive() }
                    else {
                        speechDelivery.value = "Sending priority speech result…"
                        // The event is acknowledged only after send returns, so a throwing send
                        // leaves it in the outbox for the next pass.
                        PrioritySpeechTransport.send(event); speechOutbox.acknowledge(event)
                        speechDelivery.value = "Speech result delivered to local PC at ${Instant.now()}"
                        delay(1000); failures = 0
                    }
                } catch (e: CancellationException) { throw e } catch (e: Exception) {
                    // Keep the result in the outbox and back off linearly, capped at five minutes.
                    failures++; speechDelivery.value = "Speech result retained; retry pending (${e.javaClass.simpleName})."
                    // For example, one failure waits 60 s, three wait 180 s, and five or more wait
                    // the 300 s cap.
                    delay(min(300_000L, failures * 60_000L))
                }
            }
        }
        scope.launch { while (isActive) { try {
            awaitRuntime()
            // The 30 s timeout lets the loop re-check isActive and awaitRuntime even when no
            // events arrive.
            val event = queue.poll(30, TimeUnit.SECONDS)
            event?.let(journal::append)
            // Speech results that arrive through the queue ask for an upload at once instead of
            // waiting for the interval.
            if (event?.optString("event") == "SPEECH_TEST_RESULT") uploadNow()
            // Counts are refreshed only once the queue has drained, not per event; dropped adds
            // the journal's evictions to queue overflows.
            if (event != null && queue.isEmpty()) state.value = state.value.copy(pending = journal.pending(), dropped = dropped.get() + journal.evicted)
        } catch (e: Exception) { state.value = state.value.copy(error = "Local log: ${e.javaClass.simpleName}") } } }
        uploadScope.launch { var failures = 0
            while (isActive) {
                awaitRuntime()
                // Wait for an explicit trigger or the policy interval, whichever comes first.
                withTimeoutOrNull(TelemetryPolicy.interval(state.value.session, failures)) { trigger.receive() }
                // Checked again because the wait may end after diagnostics were switched off or
                // the runtime went inactive.
                if (state.value.enabled && runtime.value) {
                    state.value = state.value.copy(uploaderTick = Instant.now().toString())
                    // A timeout gives null, which counts as a failure like false and feeds the
                    // next interval.
                    val uploaded = withTimeoutOrNull(45_000) { upload() } == true
                    failures = if (uploaded) 0 else failures + 1
                }
            }
        }
        // Queued only if diagnostics are already enabled at construction; the drain loop holds it
        // until runtime is active.
        record("APP PROCESS START", "model=${Build.MANUFACTURER} ${Build.MODEL} api=${Build.VERSION.SDK_INT}")
    }

    /**
     * Returns at once if both flags are already true, otherwise suspends until they both become
     * true.
     */
    private suspend fun awaitRuntime() { combine(state, runtime) { s, r -> s.enabled && r }.first { it } }
    fun runtimeActive(active: Boolean) { runtime.value = active }

    fun record(name: String, detail: String = "", fields: Map<String, String> = emptyMap()) {
        // TelemetryPolicy.retain decides per session and event name whether the event is kept at
        // all.
        val allowed = state.value.enabled && TelemetryPolicy.retain(state.value.session, name)
        if (!allowed) return
        // Outside a test session, repeated events are recorded at most once a minute.
        if (state.value.session == "None" && !name.contains("POWER") && !name.contains("RECOVERY") && !name.contains("BATTERY")) {
            val now = SystemClock.elapsedRealtime()
            // Example: a name recorded at 10 000 ms is skipped again at 50 000 (40 000 < 60 000)
            // and kept at 70 001. Names containing POWER, RECOVERY or BATTERY skip this check.
            if (idleRecorded[name]?.let { now - it < 60_000 } == true) return
            // Past 256 names the whole map is cleared, which bounds memory but resets every
            // throttle.
            if (idleRecorded.size > 256) idleRecorded.clear()
            idleRecorded[name] = now
        }
        // Category is the first word of the name and event is the name with underscores, at most
        // 100 chars; "TEST SESSION START" gives category "TEST" and event "TEST_SESSION_START".
        val json = JSONObject().put("time", Instant.now().toString()).put("elapsedMs", SystemClock.elapsedRealtime()).put("device", store.name).put("deviceId", identity).put("id", identity.takeLast(12)).put("role", store.role)
            .put("category", name.substringBefore(' ')).put("event", name.replace(' ', '_').take(100)).put("details", detail.take(700))
            .put("version", "0.4.144")
            .put("versionCode", 177)
            .put("testSession", state.value.session)
        // Only these seven keys are copied, each value cut to 200 chars; any other field is
        // silently ignored.
        fields.filterKeys { it in setOf("peer","stage","host","port","timeout","exceptionClass","exceptionMessage") }.forEach { json.put(it.key, it.value.take(200)) }
        if (!queue.offer(json)) dropped.incrementAndGet()
    }
    /**
     * On builds without diagnostics this does nothing, and the preference is left as it is.
     */
    fun enabled(value: Boolean) { if (!ReleaseExperience.current.diagnostics) return
        prefs.edit().putBoolean("productionDiagnosticOptIn", value).apply(); state.value = state.value.copy(enabled = value); if (value) { uploadNow(); speechTrigger.trySend(Unit) }
    }
    suspend fun speechResult(result: JSONObject): Boolean = withContext(Dispatchers.IO) {
        if (!state.value.enabled) return@withContext false
        // Disabled returns false, but a result over 8192 chars throws IllegalArgumentException
        // from require.
        val details = result.toString(); require(details.length <= 8192)
        val event = JSONObject().put("time", Instant.now().toString()).put("elapsedMs", SystemClock.elapsedRealtime()).put("device", store.name).put("deviceId", identity).put("id", identity.takeLast(12)).put("role", store.role)
            .put("category", "SPEECH").put("event", "SPEECH_TEST_RESULT").put("details", details)
            .put("version", "0.4.144").put("versionCode", 177).put("testSession", state.value.session)
        // True means the event is saved to the outbox, not that it was delivered.
        speechOutbox.persist(event)
        speechDelivery.value = "Speech result saved; priority upload pending."
        speechTrigger.trySend(Unit); true
    }
    fun wakeFlow(detail: String) {
        if (!state.value.enabled) return
        val event = JSONObject().put("time", Instant.now().toString()).put("elapsedMs", SystemClock.elapsedRealtime()).put("device", store.name).put("deviceId", identity).put("id", identity.takeLast(12)).put("role", store.role)
            .put("category", "WAKE").put("event", "WAKE_FLOW").put("details", detail.take(700)).put("version", "0.4.144").put("versionCode", 177).put("testSession", state.value.session)
        // Persisting on speechScope runs it in turn with the delivery loop; wakeFlow returns
        // without waiting for it.
        speechScope.launch { runCatching { speechOutbox.persist(event); speechTrigger.trySend(Unit) }.onFailure { speechDelivery.value = "Wake-flow persistence failed: ${it.javaClass.simpleName}" } }
    }
    fun uploadNow() { trigger.trySend(Unit) }
    /**
     * The session id is "TEST-", a second-resolution timestamp, and 8 UUID chars; the start event
     * is recorded after the state update so it carries the new id.
     */
    fun startSession() { val session = "TEST-${LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))}-${UUID.randomUUID().toString().take(8)}"; prefs.edit().putString("session", session).apply(); state.value = state.value.copy(session = session); record("TEST SESSION START"); uploadNow() }
    /**
     * The end event is recorded before the reset so it is still tagged with the ending session.
     */
    fun endSession() { record("TEST SESSION END"); prefs.edit().putString("session", "None").apply(); state.value = state.value.copy(session = "None"); uploadNow() }
    /**
     * Taking the gate keeps the wipe from landing in the middle of an upload's batch and
     * acknowledge.
     */
    fun clear() { scope.launch { gate.withLock { queue.clear(); journal.clear(); state.value = state.value.copy(pending = 0) } } }

    private suspend fun upload(): Boolean {
        // Recorded before waiting for the lock, so it marks the attempt even if clear holds the
        // gate.
        state.value = state.value.copy(lastAttempt = Instant.now().toString())
        return gate.withLock {
        var connection: HttpURLConnection? = null
        try {
            // An empty journal counts as success and resets the uploader's failure count.
            val events = journal.batch(); if (events.isEmpty()) return@withLock true
            val batchId = UUID.randomUUID().toString()
            val body = JSONObject().put("deviceId", identity).put("batchId", batchId).put("events", JSONArray(events))
            val certificate = context.resources.openRawResource(R.raw.update_server).use { CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate }
            connection = URL("http://192.168.20.3:8080/garrizo-telemetry/").openConnection() as HttpURLConnection
            connection.connectTimeout = 8000; connection.readTimeout = 12000; connection.requestMethod = "POST"; connection.doOutput = true; connection.setRequestProperty("Content-Type", "application/json")
            val payload = body.toString().toByteArray(); connection.setFixedLengthStreamingMode(payload.size); connection.outputStream.use { it.write(payload) }
            if (connection.responseCode != 200) throw IllegalStateException("HTTP ${connection.responseCode}")
            // Reads at most 4097 chars; require rejects an empty body or one of 4097 or more, so a
            // valid reply is 1 to 4096 chars.
            val response = connection.inputStream.bufferedReader().use { reader -> val buffer = CharArray(4097); var read = 0; while (read < buffer.size) { val n = reader.read(buffer, read, buffer.size - read); if (n < 0) break; read += n }; require(read in 1 until 4097); String(buffer, 0, read) }
            // The server must echo this batchId and report exactly as many accepted events as were
            // sent.
            val accepted = JSONObject(response); if (accepted.optString("batchId") != batchId || accepted.optInt("accepted") != events.size) throw IllegalArgumentException("Invalid telemetry acknowledgement")
            // Acknowledges everything up to the last event's seq, which relies on the batch being
            // in seq order.
            journal.acknowledge(events.last().getLong("seq"))
            val now = Instant.now().toString(); prefs.edit().putString("lastUpload", now).apply()
            // lastFailure holds the latest failed attempt, so outageSeconds counts from the last
            // failure, not the first.
            val pendingOutage = state.value.lastFailure != "Never"; val outageStart = state.value.lastFailure
            state.value = state.value.copy(pending = journal.pending(), lastUpload = now, error = "None", lastFailure = "Never")
            // Unparseable timestamps give 0 s; record only queues the event, so calling it while
            // the gate is held does not block.
            if (pendingOutage) { val seconds = runCatching { Duration.between(Instant.parse(outageStart), Instant.parse(now)).seconds }.getOrDefault(0L); record("TELEMETRY RECOVERED", "outageSeconds=$seconds pendingUploaded=${events.size} queue=${state.value.pending}") }
            // More events are waiting during a test session: schedule the next batch right away.
            if (state.value.pending > 0 && state.value.session != "None") { delay(1000); trigger.trySend(Unit) }
            true
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            // Events stay in the journal for the next attempt; pending keeps its old value if the
            // journal cannot be read.
            val message = UpdateTransport.errorMessage(e); val failed = Instant.now().toString(); state.value = state.value.copy(pending = runCatching { journal.pending() }.getOrDefault(state.value.pending), error = message, lastFailure = failed); false
        } finally { connection?.disconnect() }
        }
    }
}
