/*
 * Converts little-endian signed 16-bit PCM frames into floats scaled to [-1, 1). Frames that are
 * empty, odd-length or over the byte limit are rejected before decoding.
 */
package home.garrizo

/** Packet-bounded speech PCM utilities with strict capacity validation. */
object SpeechPcm {
    private const val MAX_BYTES = 640 // maximum validated speech frame

    fun valid(bytes: Int): Boolean = bytes >= 2 && bytes <= MAX_BYTES && bytes and 1 == 0

    fun decode(pcm: ByteArray, target: FloatArray): FloatArray {
        require(valid(pcm.size))
        val output = pcm.size / 2
        require(target.size >= output)
        for (i in 0 until output) {
            val low = pcm[i * 2].toInt() and 0xff
            val high = pcm[i * 2 + 1].toInt()
            // The low byte is masked to unsigned but the high byte keeps its sign, so the bytes
            // 0x00, 0x80 give -32768, which divides to exactly -1.0.
            val sample = ((high shl 8) or low).toShort()
            target[i] = sample / 32768f
        }
        // Returns the caller's array when its size matches exactly and otherwise a trimmed copy,
        // so callers must use the return value.
        return if (output == target.size) target else target.copyOf(output)
    }
}
