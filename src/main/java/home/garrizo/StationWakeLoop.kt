/*
 * Runs a repeating on-device speech recognition loop that listens for a wake phrase. An outside
 * caller drives it through tick, which either ends an overdue open session or, once the restart
 * time has passed, reserves the microphone through host, opens a session and waits for its
 * callbacks. Every callback and every forced end goes through complete, which releases the session
 * and token, asks the backoff for a delay and stores the next start in next. A generation counter,
 * bumped on each close, makes callbacks from replaced sessions do nothing. While a diagnostic
 * runs, each attempt is recorded as a row, and the run ends after 20 attempts, 6 failures, a block
 * or ten minutes.
 */
package home.garrizo

import kotlin.math.max

internal class StationWakeLoop(private val host: StationWakeHost) {
    /**
     * Volatile gives other threads an up-to-date view of the microphone token reserved in tick;
     * close hands it to host.release and then clears it.
     */
    @Volatile private var tokenValue: Long? = null
    var token: Long?
        get() = tokenValue
        private set(value) { tokenValue = value }
    /**
     * started, speechBegan and speechEnded are host.now() times for the current attempt, with -1
     * meaning not seen yet; next is the earliest restart time, finished is the last completion
     * time, and generation tags each session.
     */
    private var session: IdleRecognitionSession? = null; private var started = 0L; private var speechEnded = -1L; private var speechBegan = -1L; private var readyReceived = false; private val retry = RecognitionBackoff(); private var next = 0L; private var generation = 0L; private var diagnostic: AndroidWakeDiagnostic? = null; private var row: RecognitionAttempt? = null; private var finished = 0L
    var status = "Experimental Android listener waiting"
        private set
    var instruction = ""
        private set
    val testing get() = diagnostic != null; val blocked get() = retry.blocked; val restartAt get() = next
    fun speechTrigger() { next = host.now() }

/**
 * For example, reset at now 5_000 sets next to 6_000.
 */
fun reset() { retry.reset(); next = host.now() + 1_000 }

/**
 * Any running session is suspended first, so the diagnostic starts with a fresh attempt; if
 * recognition is unavailable the diagnostic finishes at once.
 */
fun startDiagnostic() { suspend("diagnostic_start"); reset(); diagnostic = host.diagnostic(); instruction = "Preparing on-device recognizer. Stay quiet until SPEAK NOW."; if (!host.available()) finishDiagnostic("UNAVAILABLE") }

fun stopDiagnostic() { suspend("diagnostic_stop"); finishDiagnostic("STOPPED") }

/**
 * When no diagnostic runs, nothing happens; otherwise the restart is pushed to at least two
 * seconds from now, and a later next is never moved earlier.
 */
private fun finishDiagnostic(reason: String) { val value = diagnostic ?: return; diagnostic = null; row = null; instruction = ""; host.diagnosticFinished(value.json(host.now(), reason)); next = max(next, host.now() + 2_000) }

/**
 * generation is bumped before release so callbacks still in flight from the old session are
 * ignored; if the session refuses to close, this returns false and leaves session and token set.
 */
private fun close(): Boolean { generation += 1; session?.let { if (!it.close()) { status = "Recognizer release failed; hands-free suspended"; return false } }; session = null; token?.let(host::release); token = null; return true }

/**
 * Returns true without work when nothing is open; an unfinished diagnostic row gets error 1003 and
 * its duration, and the restart waits two seconds.
 */
fun suspend(reason: String): Boolean { if (session == null && token == null) return true; row?.let { it.error = 1003; it.duration = host.now() - started }; row = null; val closed = close(); finished = host.now(); next = finished + 2_000; host.event("SUSPENDED", reason); status = "Android listener suspended: $reason"; if (testing) finishDiagnostic("INTERRUPTED"); return closed }

/**
 * The checks run in order: a diagnostic at least 600_000 ms old is stopped, a disallowed tick
 * suspends, and a blocked backoff keeps everything closed.
 */
fun tick(allowed: Boolean, reason: String = "audio_or_cooldown") { val now = host.now(); if (diagnostic?.let { now - it.began >= 600_000 } == true) { stopDiagnostic(); return }; if (!allowed) { suspend(reason); return }; if (retry.blocked) { status = "On-device listener paused; use touch or toggle hands-free after fixing the error"; return }
    val active = session
    if (active != null) {
        // An open session is ended once it has idled or listened to speech for too long.
        val keepIdleOpen = host.keepIdleOpen()
        // With keepIdleOpen and a ready callback, the session stays open until speech has begun
        // and speechTimeoutMs has passed since then; otherwise it is held 60_000 ms (keepIdleOpen)
        // or 15_000 ms from start, so a session started at 0 without keepIdleOpen ends at tick
        // 15_000.
        if (keepIdleOpen && readyReceived) { if (speechBegan < 0L || now - speechBegan < host.speechTimeoutMs()) return } else if (now - started < if (keepIdleOpen) 60_000 else 15_000) return
        // The current generation is passed so a forced end takes the same release and reschedule
        // path as a real result.
        complete(generation, null, null, if (keepIdleOpen) 1001 else 1000)
        return
    }
    // The countdown rounds up to whole seconds, so 1_001 ms left shows 2s.
    if (now < next) { status = "Android listener restarting in ${((next - now) + 999) / 1_000}s"; return }
    if (!host.available()) { retry.after(1001); status = "On-device recognition unavailable; no cloud fallback"; host.event("UNAVAILABLE"); finishDiagnostic("UNAVAILABLE"); return }
    host.event("AVAILABLE", "onDevice=true")
    // A null reservation leaves the loop idle until the next tick; current captures the new
    // generation for the callbacks below.
    val acquired = host.reserve { suspend("microphone_preempted") } ?: return; token = acquired; started = now; speechEnded = -1L; readyReceived = false; speechBegan = -1L; val current = ++generation
    // gap is the time since the previous completion, or 0 for the first attempt.
    if (testing) { val value = diagnostic!!; val gap = finished.takeIf { it != 0L }?.let { now - it } ?: 0L; val attempt = RecognitionAttempt(value.attempts.size + 1, now, gap, host.screenOn()); value.attempts.add(attempt); row = attempt; instruction = "Attempt ${value.attempts.size}/20 - WAIT for SPEAK NOW" }
    try { val created = host.session(); session = created; host.event("CREATED"); status = "Android listener starting"; row?.let { it.startRequested = true }; created.start(object : IdleRecognitionCallback {
        // Each callback first compares its captured generation, so a closed session cannot change
        // state.
        override fun ready() { if (current != generation) return; readyReceived = true; row?.let { it.ready = host.now() - started }; status = "Listening locally for Garrizo (Android experiment)"; host.event("LISTENING_STARTED"); if (testing) instruction = "Attempt ${diagnostic!!.attempts.size}/20 - SPEAK NOW: Garrizo once naturally" else host.resumed() }
        // Without keepIdleOpen the speech timer starts at beginning; with it, the first end sets
        // speechBegan instead.
        override fun beginning() { if (current != generation) return; if (!host.keepIdleOpen() && speechBegan < 0L) speechBegan = host.now(); row?.let { it.beginning = host.now() - started } }
        override fun end() { if (current != generation) return; speechEnded = host.now(); if (host.keepIdleOpen() && speechBegan < 0L) speechBegan = speechEnded; row?.let { it.end = host.now() - started }; if (testing) instruction = "QUIET - waiting for recognition result" }
        override fun result(candidates: List<String>, confidence: List<Float>?) = complete(current, candidates, confidence, 0)
        override fun error(code: Int) = complete(current, null, null, code)
    }) } catch (error: SecurityException) { complete(current, null, null, 9) } catch (error: UnsupportedOperationException) { complete(current, null, null, 1001) } catch (error: Exception) { complete(current, null, null, 1002) } }

private fun complete(sessionGeneration: Long, values: List<String>?, scores: List<Float>?, error: Int) {
    // Results from a session that was already replaced are ignored.
    if (sessionGeneration != generation) return
    val shadow = testing
    // Only the first wakeCandidateLimit candidates of a successful result are checked, and the
    // first one that yields a wake command wins.
    val matched = if (error == 0) values.orEmpty().take(host.wakeCandidateLimit()).firstOrNull { host.wakeCommand(it) != null } else null
    val speech = if (speechEnded >= 0) (host.now() - speechEnded).coerceAtLeast(0L) else -1L
    row?.let { it.error = error; it.duration = host.now() - started; values?.let { candidates -> it.result(candidates, scores) } }; row = null
    // On release failure the method returns before finished and next are updated.
    if (!close()) { retry.after(1001); finishDiagnostic("RELEASE_FAILED"); return }
    // A backoff of Long.MAX_VALUE blocks restarts; otherwise the delay is at least 1_000 ms, or
    // 2_000 ms during a diagnostic, so a backoff of 500 outside one gives next = finished + 1_000.
    finished = host.now(); val minimum = retry.after(error); next = if (minimum == Long.MAX_VALUE) Long.MAX_VALUE else finished + max(minimum, if (shadow) 2_000L else 1_000L); host.event(if (error == 0) "RESULT" else "ERROR", "code=$error;matched=${matched != null}"); host.event("RESTART_SCHEDULED", if (minimum == Long.MAX_VALUE) "blocked" else "delayMs=${next - finished}")
    // During a diagnostic a match is only recorded and never acted on, so wakePhrase fires only
    // outside diagnostics.
    if (shadow) { instruction = "QUIET - preparing next attempt"; if (retry.blocked) finishDiagnostic("UNAVAILABLE") else if (retry.failures >= 6) finishDiagnostic("REPEATED_ERRORS") else if (diagnostic!!.attempts.size >= 20) finishDiagnostic("COMPLETE") } else if (matched != null) { host.event("WAKE_MATCHED"); host.wakePhrase(matched, host.wakeCommand(matched)!!, speech) }
}
}
