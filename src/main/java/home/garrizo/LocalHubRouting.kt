/*
 * Text counts as visual if VisionQuestionRouting says so or whole words like camera or motion
 * appear.
 */
package home.garrizo

object LocalHubRouting {
    fun visual(text: String) = VisionQuestionRouting.visual(text) || Regex(
        "\\b(camera|cameras|vision|recording|recordings|motion)\\b", RegexOption.IGNORE_CASE)
        .containsMatchIn(text)
}
