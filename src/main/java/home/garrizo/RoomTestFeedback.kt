/*
 * Keeps recent room test results, newest first and capped at capacity, and decides whether a
 * result may beep. After stopped with retention, results expire 600000 clock units later and are
 * cleared lazily on the next read, while add cancels that expiry.
 */
package home.garrizo

class RoomTestFeedback(
    private val clock: () -> Long,
    private val capacity: Int = 50,
) {
    private val entries = ArrayDeque<RoomTestResult>()
    private var expiresAt: Long? = null
    private var lastBeep: Long? = null
    init {
        require(capacity in 1..100)
    }
    fun clear() {
        entries.clear(); expiresAt = null; lastBeep = null
    }
    fun add(result: RoomTestResult) {
        expiresAt = null
        entries.addFirst(result)
        // Drops the oldest entries once the list grows past capacity.
        while (entries.size > capacity) entries.removeLast()
    }
    fun stopped(retainForReview: Boolean) {
        lastBeep = null
        if (retainForReview) expiresAt = clock() + 600_000 else clear()
    }
    fun results(): List<RoomTestResult> {
        expiresAt?.let { if (clock() >= it) clear() }
        return entries.toList()
    }
    fun shouldBeep(
        result: RoomTestResult,
        enabled: Boolean,
        monitoring: Boolean,
        audioBusy: Boolean,
    ): Boolean {
        // Only a successful, certain, full-frame result that shows a person can beep.
        if (!enabled || !monitoring || audioBusy || result.failed || result.uncertain ||
            result.scope != "full_frame" || result.personVisible != true
        ) return false
        val now = clock()
        // Allows at most one beep per 5000 clock units. A refused beep does not move lastBeep.
        if (lastBeep?.let { now - it < 5_000 } == true) return false
        lastBeep = now
        return true
    }
}
