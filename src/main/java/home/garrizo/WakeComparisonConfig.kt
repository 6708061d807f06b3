/*
 * Defines the wake-word variants that WakeComparison runs side by side. Each variant pairs an id
 * with a threshold, a further numeric setting and a keywords string of newline-separated phoneme
 * lines, each ending in a tag.
 */
package home.garrizo

internal object WakeComparisonConfig {
    /** Default token threshold followed by progressively lower ones. */
    val lowerThresholds = listOf(
        WakeVariant(
            "default_threshold",
            0.25f,
            1.5f,
            "S AY1 L AE1 K S @GARRIZO\nS IH1 L AE1 K S @GARRIZO"
        ),
        WakeVariant(
            "lower_020",
            0.2f,
            1.5f,
            "S AY1 L AE1 K S @GARRIZO\nS IH1 L AE1 K S @GARRIZO"
        ),
        WakeVariant(
            "lower_015",
            0.15f,
            1.5f,
            "S AY1 L AE1 K S @GARRIZO\nS IH1 L AE1 K S @GARRIZO"
        )
    )

    /**
     * WakeComparison matches "current", "default_threshold" and "answer_control" by id string, so
     * renaming them changes how results are routed. "current" uses a 0.6 threshold where the
     * others use 0.25, "moderate_boost" differs from "default_threshold" only in its third
     * argument, and answer_control spots a different keyword.
     */
    val variants = listOf(
        WakeVariant(
            "current",
            0.6f,
            1.5f,
            "S AY1 L AE1 K S @GARRIZO\nS IH1 L AE1 K S @GARRIZO"
        ),
        WakeVariant(
            "default_threshold",
            0.25f,
            1.5f,
            "S AY1 L AE1 K S @GARRIZO\nS IH1 L AE1 K S @GARRIZO"
        ),
        WakeVariant(
            "moderate_boost",
            0.25f,
            2.0f,
            "S AY1 L AE1 K S @GARRIZO\nS IH1 L AE1 K S @GARRIZO"
        ),
        WakeVariant(
            "answer_control",
            0.25f,
            1.5f,
            "AE1 N S ER0 @ANSWER"
        )
    )
}
