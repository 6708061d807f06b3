/*
 * Answers vision requests from this phone alone: with no route it either reports provider status
 * or runs a one-off image analysis, and with a route it drives a single room camera session held
 * in this singleton. A session starts, stays alive through heartbeats or accepted frames, and is
 * dropped by current() after 10 s of silence. Askers queue questions against it, the camera side
 * polls for the next pending job and posts a frame to answer it, and askers poll for the result.
 * Session and question state is only touched under guard, but analysis runs outside the lock, so
 * frame routes check the session again afterwards.
 */
package home.garrizo

import android.content.Context
import android.os.SystemClock
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

object PhoneVisionClient {
    /**
     * touched holds elapsedRealtime milliseconds of the last heartbeat or accepted frame and is
     * updated in place under guard.
     */
    private data class Session(val id: String, val room: String, var touched: Long)
    /**
     * A null result means the question is still pending; answer or fail fills it in.
     */
    private data class Question(val id: String, val session: String, val text: String, var result: JSONObject? = null)
    private var session: Session? = null
    /**
     * Insertion order lets questions/next hand out the oldest pending question first.
     */
    private val questions = LinkedHashMap<String, Question>()
    private val guard = Any()
    private fun ok() = JSONObject().put("success", true)

    // A session without a heartbeat for 10 s is dropped together with its questions.
    private fun current(): Session? {
        // Mutates shared state, so callers must hold guard; for example touched at 5000 and now
        // 15001 gives 10001 > 10000, so the session and all its questions are dropped.
        val existing = session ?: return null
        if (SystemClock.elapsedRealtime() - existing.touched > 10_000L) {
            session = null
            questions.clear()
        }
        return session
    }
    private fun response(text: String, mode: String, room: String = "") =
        ok().put("answer", text).put("mode", mode).put("room", room).put("source_device", "This phone")
    /**
     * State is reset under the lock and sharing is cancelled after it is released.
     */
    fun clear() = synchronized(guard) { session = null; questions.clear() }.also {
        VisionSharing.cancel(VisionProviders.context)
    }

    fun request(
        c: Context,
        image: ByteArray?,
        question: String,
        route: String?,
        headers: Map<String, String>,
        body: JSONObject?,
    ): Pair<JSONObject, Long> {
        val model = PhoneVisionModels.selected(c)
        // With neither route nor image this is a status probe, and supports_images means a checked
        // local model when local, otherwise shared availability.
        if (route == null && image == null) {
            return (ok()
                .put("provider", if (VisionSharing.local(c)) "phone" else "household")
                .put(
                    "supports_images",
                    if (VisionSharing.local(c)) model?.checked == true else VisionSharing.available(c),
                )
                .put("model_available", VisionSharing.available(c))
                .put(
                    "model",
                    if (VisionSharing.local(c)) model?.name ?: "No local model selected" else VisionSharing.status(c),
                )
                .put("status", VisionSharing.status(c))) to 0L
        }
        // An image with no route is analysed directly with the caller's question and needs no
        // session.
        if (route == null) return VisionSharing.analyse(c, image!!, question) to 0L
        // A false or null experimental flag rejects every route except the three teardown routes,
        // so a session can still be stopped.
        if ((c.applicationContext as GarrizoApp).engine.experimentalAi.value != true &&
            route !in setOf("/rooms/stop", "/rooms/clear", "/rooms/questions/cancel")
        ) throw IllegalArgumentException("Vision is disabled")

        if (route in setOf("/rooms/observe", "/rooms/questions/answer")) {
            // X-Session must name the live session before any work is done.
            val live = synchronized(guard) {
                val active = current() ?: throw IllegalStateException("Camera session stopped")
                if (active.id != headers["X-Session"]) throw IllegalArgumentException("Camera session expired")
                active
            }
            // The answer route needs an X-Job that exists and belongs to this session, otherwise
            // it fails as expired; observe runs with no question.
            val pendingQuestion = if (route.endsWith("/answer")) synchronized(guard) {
                val found = headers["X-Job"]?.let(questions::get)
                if (found != null && found.session != live.id) throw IllegalArgumentException("Failed requirement.")
                found
            } ?: throw IllegalStateException("Question expired") else null
            val promptText = pendingQuestion?.text ?: (
                "Describe this camera image briefly. Return only JSON with summary (string) and " +
                    "person_visible (true, false, or null if uncertain). Never guess outside the image."
                )
            if (image == null) throw IllegalStateException("Camera image required")
            // Analysis runs without the lock and may be slow, so the session can stop or be
            // replaced meanwhile.
            val answer = VisionSharing.analyse(c, image, promptText)
            return synchronized(guard) {
                val active = current()
                // A result whose session is no longer current is thrown away rather than written
                // into new state.
                if (active?.id != live.id) throw IllegalArgumentException("Camera session stopped; result discarded")
                // An accepted frame also counts as a heartbeat.
                live.touched = SystemClock.elapsedRealtime()
                if (pendingQuestion == null) {
                    val raw = answer.getString("answer")
                    // Text between a json code fence and the next fence is parsed, and missing
                    // fences leave the whole text; for example a fenced object yields just the
                    // object, and unparseable text gives null, so summary falls back to raw.
                    val parsed = runCatching { JSONObject(raw.substringAfter("```json", raw).substringBefore("```")) }.getOrNull()
                    // Only a real JSON boolean counts, so the string "true" is treated as
                    // uncertain.
                    val person = parsed?.opt("person_visible") as? Boolean
                    val observation = JSONObject()
                        .put("summary", parsed?.optString("summary")?.takeIf(String::isNotBlank) ?: raw)
                        .put("person_visible", person ?: JSONObject.NULL)
                        .put("model_confidence", JSONObject.NULL)
                        .put("observed_at", Instant.now().toString())
                        .put("source_device", (c.applicationContext as GarrizoApp).engine.store.name)
                        .put(
                            "event_type",
                            if (person == null || headers["X-Scope"] == "crop") "uncertain" else "observation",
                        )
                    answer.put("room_state", JSONObject()
                        .put("room", live.room)
                        .put(
                            "occupancy",
                            when {
                                // A crop scope always yields unknown occupancy and an uncertain
                                // event, even when a person was seen.
                                headers["X-Scope"] == "crop" -> "unknown"
                                person == true -> "occupied"
                                person == false -> "empty"
                                else -> "unknown"
                            },
                        )
                        .put("observation", observation))
                } else answer.put("mode", "fresh_frame").put("room", live.room).also {
                    // The same answer object is returned and also stored as the question's result
                    // for later polling.
                    pendingQuestion.result = it.put("source_device", (c.applicationContext as GarrizoApp).engine.store.name)
                        .put("observed_at", Instant.now().toString())
                }
            } to 0L
        }
        return synchronized(guard) {
            when (route) {
                "/rooms/start" -> {
                    if (!VisionSharing.available(c)) {
                        throw IllegalArgumentException(VisionSharing.status(c).toString())
                    }
                    // Starting replaces any existing session and drops its questions; optString
                    // yields an empty string for a missing key, so "This room" is used only when
                    // body is null.
                    val created = Session(UUID.randomUUID().toString(), body?.optString("room") ?: "This room", SystemClock.elapsedRealtime())
                    session = created
                    questions.clear()
                    ok().put("session", created.id)
                }
                "/rooms/stop", "/rooms/clear" -> ok().also {
                    // Stop acts only when X-Session matches the stored session, while clear always
                    // resets; neither checks expiry.
                    if (!route.endsWith("/clear") && session?.id != headers["X-Session"]) return@also
                    session = null
                    questions.clear()
                    VisionSharing.cancel(c)
                }
                "/rooms/heartbeat" -> {
                    val active = current() ?: throw IllegalStateException("Camera session expired")
                    if (active.id != headers["X-Session"]) throw IllegalArgumentException("Failed requirement.")
                    active.touched = SystemClock.elapsedRealtime()
                    // Refreshing touched keeps current() from expiring the session.
                    ok().put("stale", false)
                }
                "/rooms/question" -> {
                    if (!VisionSharing.available(c)) {
                        throw IllegalArgumentException(VisionSharing.status(c).toString())
                    }
                    val text = body!!.getString("question")
                    val active = current()
                    // With no live session the question is not queued; the reply asks for a camera
                    // session instead.
                    if (active == null) {
                        response("Open a foreground camera session to answer this question.", "camera_off")
                            .put("can_capture_local", true)
                    } else {
                        // Answered questions stay in the map until cancel or a session reset, so
                        // they count toward the 32 limit.
                        if (questions.size >= 32) throw IllegalArgumentException("Too many camera questions; restart the session")
                        val queued = Question(UUID.randomUUID().toString(), active.id, text)
                        questions[queued.id] = queued
                        ok().put("pending", true).put("job", queued.id)
                    }
                }
                "/rooms/questions/next" -> {
                    val active = current() ?: throw IllegalStateException("Camera stopped")
                    if (active.id != headers["X-Session"]) throw IllegalArgumentException("Failed requirement.")
                    // Returns the oldest question of this session with no result, or JSON null
                    // when none is pending.
                    ok().put("job", questions.values.firstOrNull { it.session == active.id && it.result == null }?.id ?: JSONObject.NULL)
                }
                "/rooms/questions/fail" -> ok().also {
                    // No session check is made, and an unknown job is silently ignored.
                    questions[headers["X-Job"]]?.result = response("Local camera analysis failed. Check the selected Vision pair.", "error")
                }
                "/rooms/questions/cancel" -> ok().also {
                    // Removal always happens, but sharing is cancelled only if the question was
                    // still pending.
                    questions.remove(headers["X-Job"])?.takeIf { it.result == null }?.let { VisionSharing.cancel(c) }
                }
                "/rooms/questions/result" -> {
                    val asked = questions[headers["X-Job"]] ?: throw IllegalStateException("Question expired")
                    // Returns the stored result once set, otherwise a pending marker with the job
                    // id.
                    asked.result ?: ok().put("pending", true).put("job", asked.id)
                }
                else -> throw IllegalStateException("This operation is unavailable in device-only Vision")
            } to 0L
        }
    }
}
