/*
 * Filters streamed model text, emitting only characters outside think blocks. pending holds a tail
 * that may be the start of a marker until more text arrives or finish is set.
 */
package home.garrizo

/**
 * Streams model tokens while removing hidden reasoning blocks, including
 * partial <think>/</think> markers split across tokens.
 */
class ModelAnswer {
    private var thinking = false
    private var pending = ""

    fun piece(value: String, finish: Boolean = false): String {
        pending += value
        return buildString {
            while (pending.isNotEmpty()) {
                val marker = if (thinking) "</think>" else "<think>"
                when {
                    pending.startsWith(marker) -> {
                        thinking = !thinking
                        pending = pending.drop(marker.length)
                    }
                    // For example, with thinking false, a pending "<th" is a prefix of "<think>",
                    // so the method waits. With finish set, it is emitted as ordinary text.
                    !finish && marker.startsWith(pending) -> return@buildString
                    else -> {
                        if (!thinking) append(pending.first())
                        pending = pending.drop(1)
                    }
                }
            }
        }
    }

    companion object {
        @JvmStatic fun clean(text: String): String = ModelAnswer().piece(text, finish = true)
    }
}
