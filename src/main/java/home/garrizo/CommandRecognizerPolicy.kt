/*
 * Prefers the on-device recognizer, then the standard one, and otherwise reports that no
 * recognizer is available.
 */
package home.garrizo

object CommandRecognizerPolicy {
    fun select(onDevice: Boolean, standard: Boolean): CommandRecognizerPath = when {
        onDevice -> CommandRecognizerPath.ON_DEVICE
        standard -> CommandRecognizerPath.STANDARD
        else -> CommandRecognizerPath.UNAVAILABLE
    }
}
