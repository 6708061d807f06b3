/*
 * Emits diagnostic strings for one wake cycle at a time. begin opens a flow with a fresh UUID, and
 * event tags each stage with that id only while the flow is active. resumed closes the flow and
 * announces listening. All methods lock on the instance.
 */
package home.garrizo

import java.util.UUID

/** Per-utterance diagnostics for (stage, reason) tokens. Raw phrase is never stored. */
class WakeFlow(private val emit: (String) -> Unit) {
    private var id = ""
    private var active = false
    private var listening = false

    @Synchronized
    fun begin(source: String = "SHERPA"): Boolean {
        // A second begin during an active flow returns false and emits nothing.
        if (active) return false
        active = true; listening = false; id = UUID.randomUUID().toString()
        event("WAKE_DETECTED", if (source == "SHERPA") "engine=SHERPA;threshold=0.25;boost=1.5" else "engine=ANDROID_ON_DEVICE")
        return true
    }
    @Synchronized
    fun event(stage: String, reason: String = "") { if (active) emit("flow=$id;stage=$stage;reason=$reason") }

    @Synchronized
    fun resumed(source: String = "SHERPA") {
        if (active) { event("WAKE_LISTENER_RESUMED"); active = false }
        // listening is cleared only by begin, so repeated resumed calls emit WAKE_LISTENING once
        // per flow.
        if (!listening) {
            emit(if (source == "SHERPA") "stage=WAKE_LISTENING;engine=SHERPA;threshold=0.25;boost=1.5" else "stage=WAKE_LISTENING;engine=ANDROID_ON_DEVICE")
            listening = true
        }
    }
}
