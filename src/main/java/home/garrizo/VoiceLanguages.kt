/*
 * Compares locales by normalized language codes, optionally also requiring country, variant and
 * script to match.
 */
package home.garrizo

import java.util.Locale

internal object VoiceLanguages {
    /**
     * Prefers the three-letter ISO code, so "en" and "eng" compare equal, and falls back to the
     * plain code when the lookup throws.
     */
    fun language(locale: Locale): String =
        runCatching { locale.isO3Language }.getOrDefault(locale.language)
            .lowercase(Locale.ROOT)

    /**
     * A blank language is never compatible, not even with itself.
     */
    fun compatible(a: Locale, b: Locale): Boolean =
        language(a).isNotBlank() && language(a) == language(b)

    fun exact(a: Locale, b: Locale): Boolean =
        compatible(a, b) &&
            country(a) == country(b) &&
            a.variant == b.variant &&
            a.script == b.script

    private fun country(locale: Locale): String =
        runCatching { locale.isO3Country }.getOrDefault(locale.country)
            .uppercase(Locale.ROOT)
}
