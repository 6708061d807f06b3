/*
 * Keeps a station's armed state, a personal phone's departure plan and automatic arming in state
 * flows backed by the private "home-arming" preferences, so they survive restarts. Every arm or
 * disarm path, manual or automatic, goes through requested(), which saves the flag, updates state
 * and audits real changes. ready(true) restores the saved flag. tick() runs only while ready: it
 * announces pending clips to returned phones, then lets an active departure plan take precedence
 * over automatic arming. Saved clips are queued under per-phone motion-pending keys and cleared
 * once announced.
 */
package home.garrizo

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

class HomeArming(private val engine: Engine) {
    private val prefs = engine.context.getSharedPreferences("home-arming", Context.MODE_PRIVATE)
    private val main = Handler(Looper.getMainLooper())
    val state = MutableStateFlow(ArmingState())
    val cameraInUse = MutableStateFlow(false)
    val automatic = MutableStateFlow(prefs.getBoolean("automatic", false))
    val enabled = MutableStateFlow(prefs.getBoolean("enabled", false))
    val armSound = MutableStateFlow(prefs.getBoolean("arm-sound", true))
    /**
     * Audit log held as newline-joined text of at most 100 entries, each a timestamp, event and
     * detail.
     */
    val history = MutableStateFlow(prefs.getString("audit", "").orEmpty())
    private val returnGate = MotionReturnGate()
    private val auto = AutoArmPolicy()
    private val departure = DeparturePolicy()
    /**
     * Id of the phone owning the active departure plan; blank means no owner, so any paired
     * personal phone may start one.
     */
    private var departureOwner = prefs.getString("departure-owner", "").orEmpty()
    init {
        val started = prefs.getLong("departure-start", 0L)
        // A saved start above zero means a plan was active when the process stopped; it resumes
        // with its saved left, triggered and window flags.
        if (started > 0L) departure.start(started, prefs.getBoolean("departure-left", false), prefs.getBoolean("departure-triggered", false), prefs.getBoolean("departure-window", false))
        if (engine.store.role == "PERSONAL" && automatic.value) engine.store.backgroundAvailability = "ALWAYS"
    }
    fun setArmSound(value: Boolean) { armSound.value = value; prefs.edit().putBoolean("arm-sound", value).apply() }
    /**
     * Synchronized so concurrent callers don't lose entries in the read-modify-write of history.
     * Blank lines are dropped and detail is cut to 1000 characters; with 100 entries stored,
     * appending one drops the oldest.
     */
    @Synchronized fun audit(event: String, detail: String) {
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        history.value = (history.value.lines().filter { it.isNotBlank() } + "$stamp $event ${detail.take(1000)}").takeLast(100).joinToString("\n")
        prefs.edit().putString("audit", history.value).apply()
    }
    fun enable() { enabled.value = true; prefs.edit().putBoolean("enabled", true).apply() }
    fun disable() {
        enabled.value = false; prefs.edit().putBoolean("enabled", false).apply()
        // Disabling also disarms as a manual command, which overrides the auto policy and cancels
        // any departure plan.
        requested(false)
    }

    fun resumeWhenVisible(activity: Activity) {
        // Only a station with arming enabled, a non-blank root and a service not yet ready is
        // resumed; otherwise this returns silently.
        if (!enabled.value || state.value.ready || engine.store.role != "STATION" || engine.store.root.isBlank()) return
        val missing = listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO).any { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing) { detail("Station arming is enabled; camera/microphone permission needs restoring"); return }
        // Starting the foreground service can throw; the failure is only reported through detail.
        runCatching { activity.startForegroundService(Intent(activity, HomeArmingService::class.java)) }
            .onFailure { detail("Station arming saved; could not resume: ${it.javaClass.simpleName}") }
    }
    fun getWatched() = prefs.getString("watched", "").orEmpty()
    private fun setWatched(value: String) { prefs.edit().putString("watched", value).apply() }
    /**
     * Evaluated on every access; mkdirs does nothing when the folder already exists.
     */
    val directory get() = File(engine.context.filesDir, "motion-clips").apply { mkdirs() }

    fun departureRequest(personal: String, start: Boolean, window: Boolean = false): String {
        // Unknown or non-personal ids throw instead of returning a status message.
        if (engine.peers.value.none { it.member.id == personal && it.member.role == "PERSONAL" }) throw IllegalArgumentException("Departure requires a paired personal phone")
        if (start && !state.value.ready) return "NOT READY — enable station arming first"
        // Another phone's active plan blocks both starting and cancelling from this phone.
        if (departureOwner.isNotBlank() && departureOwner != personal) return "Another personal phone owns the departure plan"
        departureOwner = if (start) personal else ""
        if (start) departure.start(System.currentTimeMillis(), window = window) else departure.cancel()
        audit(if (start) "DEPARTURE_RECEIVED" else "DEPARTURE_CANCELLED", if (window) "Disconnect within five minutes" else "Manual departure plan")
        // Left and triggered are reset for every new or cancelled plan; a null start is saved as
        // 0, which init treats as no plan.
        prefs.edit()
            .putBoolean("departure-window", window)
            .putString("departure-owner", departureOwner)
            .putLong("departure-start", departure.started ?: 0L)
            .putBoolean("departure-left", false)
            .putBoolean("departure-triggered", false)
            .apply()
        return when {
            !start -> "Departure cancelled"
            window -> "Departure received — arm on disconnection within five minutes"
            else -> "Departure received — waiting five minutes AND for phone disconnection"
        }
    }
    /**
     * departure-window is left in preferences, but init reads it only when a start time is saved.
     */
    private fun cancelDeparture() { departure.cancel(); departureOwner = ""; prefs.edit().remove("departure-owner").remove("departure-start").remove("departure-left").remove("departure-triggered").apply() }
    private fun tickDeparture(): Boolean {
        // Returns true whenever a plan was active on entry, so tick() skips automatic arming,
        // except when the owner is no longer a peer.
        if (departure.started == null) return false
        val now = System.currentTimeMillis()
        val phone = engine.peers.value.find { it.member.id == departureOwner }
        if (phone == null) { cancelDeparture(); return false }
        // ARM arms only if not already armed; RETURN disarms, sends the owner a clip summary if it
        // had been armed, then ends the plan; CANCEL ends the plan without touching arming.
        when (departure.update(now, engine.lanAvailable.value, phone.online(now))) {
            "ARM" -> if (!armed) { audit("AUTO_ARM", "Departure confirmed; phone disconnected"); requested(true, false) }
            "RETURN" -> { audit("AUTO_DISARM", "Phone returned stably"); val wasArmed = armed; requested(false, false); if (wasArmed) notifyDisarmedPersonal(departureOwner); cancelDeparture() }
            "CANCEL" -> { audit("DEPARTURE_EXPIRED", "Window expired or clock changed"); cancelDeparture() }
        }
        // Flags are written only when they differ from the stored values, avoiding a preference
        // write on every tick.
        if (departure.triggered != prefs.getBoolean("departure-triggered", false)) prefs.edit().putBoolean("departure-triggered", departure.triggered).apply()
        if (departure.left != prefs.getBoolean("departure-left", false)) prefs.edit().putBoolean("departure-left", departure.left).apply()
        return true
    }
    val armed: Boolean get() = state.value.armed
    fun autoConfig(enabled: Boolean, personal: String) {
        val exists = engine.peers.value.any { it.member.id == personal && it.member.role == "PERSONAL" }
        // A personal phone may watch itself even though it isn't among its own peers; any other
        // unknown id throws.
        if (!exists && (personal != engine.store.self.id || engine.store.role != "PERSONAL")) throw IllegalArgumentException("Choose a paired personal device")
        if (enabled && engine.store.role == "PERSONAL") {
            engine.store.backgroundAvailability = "ALWAYS"
            (engine.context.applicationContext as? GarrizoApp)?.refreshHomeAvailability()
        }
        setWatched(personal); automatic.value = enabled
        // The auto policy is reset after every configuration change, whether enabling or
        // disabling.
        prefs.edit().putBoolean("automatic", enabled).apply(); auto.reset()
    }

    /** Sets the armed state and returns the resulting status detail. */
    fun requested(arm: Boolean, manual: Boolean = true): String {
        // Only arming needs a ready station; disarming always proceeds and still writes the
        // preference.
        if (arm && (!state.value.ready || engine.store.role != "STATION")) return "Open Settings on ${engine.store.name} and enable station arming first"
        if (manual) { auto.manualOverride(); cancelDeparture() }
        val changed = armed != arm
        // Audio is stopped only on a real transition from disarmed to armed.
        if (arm && !armed) engine.stopAllAudio()
        // Written even when unchanged; ready(true) reads this flag to restore arming.
        prefs.edit().putBoolean("armed", arm).apply()
        state.value = state.value.copy(armed = arm, detail = if (arm) "ARMED - monitoring motion; intercom disabled" else "Disarmed - camera off; intercom available")
        if (changed) {
            audit(if (arm) "ARMED" else "DISARMED", if (manual) "Manual command" else "Automatic / restored state")
            // The tone plays for 250 ms and the generator is released 500 ms later; any exception
            // while creating it is swallowed.
            if (arm && armSound.value) Handler(Looper.getMainLooper()).post { runCatching { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 70).run { startTone(ToneGenerator.TONE_PROP_ACK, 250); main.postDelayed({ release() }, 500) } } }
        }
        return state.value.detail
    }

    /**
     * Runs requested() as a manual command on the main dispatcher.
     */
    suspend fun request(arm: Boolean): String = withContext(Dispatchers.Main) { requested(arm) }

    fun ready(value: Boolean) {
        if (!value) {
            // The saved armed preference is kept; it is restored once the service is ready again.
            auto.reset()
            // The whole state is replaced, so armed, recording and clip count fall back to
            // ArmingState defaults.
            state.value = ArmingState(detail = "Arming service stopped; camera off")
            return
        }
        state.value = state.value.copy(ready = true, detail = "Ready for arming - camera off")
        // Restore the saved armed state.
        if (prefs.getBoolean("armed", false)) requested(true, manual = false)
    }
    fun tick() {
        if (!state.value.ready) return
        notifyReturningPersonal()
        if (tickDeparture() || !automatic.value) return
        val now = System.currentTimeMillis()
        val watched = getWatched()
        val phone = engine.peers.value.find { it.member.id == watched }
        // An unknown watched id counts as unreachable.
        val phoneReachable = phone?.online(now) == true
        if (!phoneReachable) auto.personalUnavailable()
        // phoneHome is null when no watched phone exists or evidence gives null, and either case
        // reports the LAN as unusable to the policy.
        val phoneHome = phone?.let { ArmingPresence.evidence(phoneReachable, it.presence) }
        val lanUsable = engine.lanAvailable.value &&
            (phoneReachable || engine.peers.value.any { it.member.role == "STATION" && it.online(now) })
        val decision = auto.update(
            now = android.os.SystemClock.elapsedRealtime(),
            enabled = true,
            networkHealthy = lanUsable && phoneHome != null,
            personalPresent = phoneHome == true
        )
        // Only a decision that differs from the current state is applied, as an automatic change;
        // an automatic disarm also sends the watched phone its clip summary.
        if (decision != null && decision != armed) { requested(decision, false); if (!decision) notifyDisarmedPersonal(getWatched()) }
    }

    fun clipSaved(file: File) {
        // Queue the clip for personal phones that are offline or away.
        val peers = engine.peers.value.filter { it.member.role == "PERSONAL" &&
            (!it.online(System.currentTimeMillis()) || it.presence == "AWAY") }
        peers.forEach { peer ->
            val key = "motion-pending-${peer.member.id}"
            // A new set is built rather than changing the returned one, because SharedPreferences
            // sets must not be modified in place.
            prefs.edit().putStringSet(key, (prefs.getStringSet(key, emptySet()) ?: emptySet()) + file.name).apply()
        }
    }
    private fun notifyDisarmedPersonal(personal: String) {
        if (personal.isBlank()) return
        val key = "motion-pending-$personal"
        val recorded = prefs.getStringSet(key, emptySet()) ?: emptySet()
        // Only names that are still finished clips are counted; three recorded names with one file
        // deleted give two.
        val available = recorded.intersect(clips().map { it.name }.toSet())
        val text = available.takeIf { it.isNotEmpty() }?.let { ReturnHomeFeedback.announcement(it.size) } ?: "Disarmed"
        engine.sendMessage(personal, text, mediaCount = available.size)
        // The pending set is cleared after sending, even when no clips remained and the message
        // was just "Disarmed".
        prefs.edit().remove(key).apply()
    }

    /** Announces pending motion clips to paired personal phones that have returned. */
    private fun notifyReturningPersonal() {
        val now = android.os.SystemClock.elapsedRealtime()
        engine.peers.value.filter { it.member.role == "PERSONAL" }.forEach { peer ->
            val key = "motion-pending-${peer.member.id}"
            val recorded = prefs.getStringSet(key, emptySet()) ?: emptySet()
            val returned = peer.online(System.currentTimeMillis()) && peer.presence != "AWAY"
            // Phones not yet returned, or with nothing pending, still report to the gate but get
            // no message.
            if (!returned || recorded.isEmpty()) { returnGate.ready(peer.member.id, now, returned, recorded.isNotEmpty()); return@forEach }
            // While armed, skip the phone that owns the departure plan or drives automatic arming.
            if (armed && (peer.member.id == departureOwner || (automatic.value && peer.member.id == getWatched()))) return@forEach
            // Pending names are pruned to files that still exist, excluding the clip being
            // written, and the pruned set is saved back.
            val existing = PendingMotion.existing(recorded, activeClip) { File(directory, it).isFile }
            if (existing != recorded) prefs.edit().apply { if (existing.isEmpty()) remove(key) else putStringSet(key, existing) }.apply()
            // The gate decides when a returned phone with clips is announced; until then its set
            // stays for later ticks.
            if (returnGate.ready(peer.member.id, now, returned, existing.isNotEmpty())) {
                engine.sendMessage(peer.member.id, ReturnHomeFeedback.announcement(existing.size), mediaCount = existing.size)
                prefs.edit().remove(key).apply()
            }
        }
    }

    /**
     * Posted to the main looper, unlike recording(), which writes state on the caller's thread.
     */
    fun detail(text: String) { main.post { state.value = state.value.copy(detail = text) } }
    fun recording(value: Boolean) { state.value = state.value.copy(recording = value) }
    // Name of the clip still being written; it is left out of clips().
    @Volatile var activeClip: String? = null
    /**
     * Newest first by modification time; a null directory listing gives an empty list.
     */
    fun clips(): List<File> = directory.listFiles()?.filter { it.isFile && it.extension == "mp4" && it.name != activeClip }?.sortedByDescending { it.lastModified() } ?: emptyList()
    /**
     * Retention spares the given file, or the active clip when none is given; the remaining count
     * leaves that file out and is posted to the main looper.
     */
    fun cleanup(active: File? = null) { ClipRetention.clean(directory, System.currentTimeMillis(), active?.name ?: activeClip); val remaining = clips().count { it != active }; main.post { state.value = state.value.copy(clips = remaining) } }
}
