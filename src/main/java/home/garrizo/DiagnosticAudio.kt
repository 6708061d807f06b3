/*
 * Holds captured audio samples with their capture time in milliseconds; the data-class equals
 * compares the array by reference.
 */
package home.garrizo

data class DiagnosticAudio(val samples: FloatArray, val capturedMs: Long)
