/*
 * Decides whether an utterance is a request to update the app. After StationWakeWords.normalize,
 * one of a few polite prefixes and a trailing " please" are removed, and what remains must exactly
 * equal one of the fixed phrases.
 */
package home.garrizo

object UpdateWords {

    fun matches(text: String): Boolean {
        // The prefixes are removed in order, so "please can you update app" reduces to "update
        // app", while "can you please update app" keeps "please" and does not match.
        val phrase = StationWakeWords.normalize(text)
            .removePrefix("please ")
            .removePrefix("can you ")
            .removePrefix("could you ")
            .removeSuffix(" please")
            .trim()
        return phrase in setOf(
            "update app",
            "update the app",
            "update garrizo",
            "update garrizo home",
            "check for updates",
            "check for an update",
            "check for update",
            "check updates",
            "check for app updates",
            "check for app update",
            "download the latest update",
            "download latest update",
            "is there a new version",
            "is there an update available",
            "is there a new update",
        )
    }
}
