/*
 * Flags a stall only after two consecutive samples, past five seconds of call time, show either
 * direction silent for over 600 ms.
 */
package home.garrizo

/** Confirms that an established call has stopped moving audio in either direction. */
class CallStallWarning {
    private var consecutive = 0

    fun observe(elapsed: Long, receiveAge: Long, sendAge: Long): Boolean {
        consecutive = if (
            elapsed >= 5000L &&
            (receiveAge > 600L ||
                sendAge > 600L)
        ) consecutive + 1 else 0
        return consecutive >= 2
    }
}
