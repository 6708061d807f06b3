/*
 * Maps a test offset in milliseconds to one of four 15-second phases. It then builds the prompt
 * text for that offset from the phase name, the seconds left and the spoken cue.
 */
package home.garrizo

// Four consecutive 15-second phases; the last one switches wake-word variant halfway.
object FalseTriggerPhases {
    val names = listOf("QUIET", "NORMAL_SPEECH", "NEAR_MATCH", "REAL_WAKE")

    /**
     * Negative offsets clamp to phase 0, and any offset of 45000 or more stays in phase 3.
     */
    fun index(offset: Long): Int =
        (offset.coerceAtLeast(0) / 15000).toInt().coerceAtMost(3)

    fun instruction(offset: Long): String {
        val phase = index(offset)
        // Offset 16200 gives (30000 - 16200) / 1000 + 1 = 14. Any offset past 60000 clamps to 0
        // and shows 1.
        val remaining = (((phase + 1) * 15000 - offset)
            .coerceAtLeast(0) / 1000) + 1
        // Phase 3 switches to the Sill-ax cue at 52500 ms, which is the midpoint of 45000 to
        // 60000.
        val cue =
            when (phase) {
                0 -> "Stay quiet. Do not intentionally speak."
                1 -> "Say ordinary sentences: Dinner is ready. " +
                    "Please close the window. The weather looks nice today. " +
                    "Do not say the wake word."
                2 -> "Say: relax; silly; silk scarf; eye drops; sigh loudly. " +
                    "Leave short gaps. Do not say the wake word."
                else ->
                    if (offset < 52500L) {
                        "Say S-eye-lax three times, with two-second gaps."
                    } else {
                        "Say Sill-ax three times, with two-second gaps."
                    }
            }
        // The cap matters for negative offsets: -5000 would give 21 seconds but shows 15.
        return "${names[phase]} • ${remaining.coerceAtMost(15)}s remaining\n$cue"
    }
}
