/*
 * Holds a voice's name, locale, network flag and optional feature tags.
 */
package home.garrizo

import java.util.Locale

data class OfflineVoice(val name: String, val locale: Locale, val network: Boolean, val features: Set<String> = emptySet())
