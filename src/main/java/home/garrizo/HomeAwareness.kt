/*
 * Exposes observed presence evidence as named boolean flags.
 */
package home.garrizo

/** Observational presence probes. */
interface HomeAwareness {
    fun presenceEvidence(): Map<String, Boolean>
}
