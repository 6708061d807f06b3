/*
 * Turns an event's samples into a sequence of cepstral feature vectors and compares two such
 * sequences by dynamic time warping. Each 400-sample frame gets pre-emphasis and a Hamming window.
 * A 512-point power spectrum is then computed directly from precomputed cosine and sine tables,
 * passed through 24 triangular mel filters between 100 and 7,500 Hz, log-compressed and reduced to
 * 12 cepstral coefficients. Vectors are unit-normalized so a dot product is their cosine
 * similarity.
 */
package home.garrizo

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin

object AcousticTemplate {
    /**
     * The caller classes a similarity at or above this value as a possible match.
     */
    const val THRESHOLD = 0.90
    private const val SAMPLE_RATE = 16_000; private const val N = 400; private const val FFT = 512; private const val MELS = 24; private const val COEFFS = 12
    private val window = DoubleArray(N) { 0.54 - 0.46 * cos(2.0 * PI * it / (N - 1)) }
    private fun mel(frequency: Double) = 2595.0 * log10(1.0 + frequency / 700.0)
    /**
     * The 26 edges are evenly spaced on the mel scale, and band i is a triangle over edges i, i+1
     * and i+2.
     */
    private val edges = DoubleArray(MELS + 2) { index -> val low = mel(100.0); val high = mel(7_500.0); 700.0 * (10.0.pow((low + (high - low) * index / (MELS + 1)) / 2595.0) - 1.0) }
    /**
     * The tables span only the 400 frame samples, which equals zero-padding to 512; bins 0..256
     * reach 8 kHz in 31.25 Hz steps.
     */
    private val cosine = Array(FFT / 2 + 1) { k -> DoubleArray(N) { cos(2.0 * PI * k * it / FFT) } }
    private val sine = Array(FFT / 2 + 1) { k -> DoubleArray(N) { sin(2.0 * PI * k * it / FFT) } }

    // Returns one unit-normalized MFCC vector per 400-sample frame, with a hop of 160 samples.
    fun features(pcm: ShortArray): List<DoubleArray> {
        // The minimum of 1,600 samples yields (1,600 − 400) / 160 + 1 = 7 + 1 = 8 frames.
        if (pcm.size !in 1_600..48_000) return emptyList(); val frames = ArrayList<DoubleArray>(); var start = 0
        while (start + N <= pcm.size) {
            // The previous sample comes from the whole buffer, so pre-emphasis carries across
            // frame boundaries and only sample 0 uses zero.
            val emphasized = DoubleArray(N) { index -> val current = pcm[start + index] / 32768.0; val previous = if (start + index == 0) 0.0 else pcm[start + index - 1] / 32768.0; (current - 0.97 * previous) * window[index] }
            val power = DoubleArray(FFT / 2 + 1) { k -> var real = 0.0; var imaginary = 0.0; for (n in 0 until N) { real += emphasized[n] * cosine[k][n]; imaginary += emphasized[n] * sine[k][n] }; real * real + imaginary * imaginary }
            val mel = DoubleArray(MELS) { band -> var energy = 0.0; for (k in power.indices) { val hz = k * SAMPLE_RATE.toDouble() / FFT; val weight = minOf((hz - edges[band]) / (edges[band + 1] - edges[band]), (edges[band + 2] - hz) / (edges[band + 2] - edges[band + 1])).coerceAtLeast(0.0); energy += power[k] * weight }; ln(maxOf(energy, 1e-10)) }
            // Indexing from coefficient + 1 drops the zeroth cepstral term, which tracks overall
            // log energy, so loudness barely affects matching.
            val coefficients = DoubleArray(COEFFS) { coefficient -> var sum = 0.0; for (band in mel.indices) sum += mel[band] * cos(PI * (coefficient + 1) * (band + .5) / MELS); sum }
            val norm = kotlin.math.sqrt(coefficients.sumOf { it * it }).coerceAtLeast(1e-9); frames += DoubleArray(COEFFS) { coefficients[it] / norm }; start += 160
        }
        return frames
    }

    // Dynamic time warping over cosine distances, turned into a 0..1 score by the mean step cost.
    fun similarity(a: List<DoubleArray>, b: List<DoubleArray>): Double {
        // A length ratio over 2 scores 0, so 10 frames against 25 is rejected outright.
        if (a.isEmpty() || b.isEmpty() || a.size > b.size * 2 || b.size > a.size * 2) return 0.0
        var costs = DoubleArray(b.size + 1) { Double.POSITIVE_INFINITY }; costs[0] = 0.0; var lengths = IntArray(b.size + 1)
        for (x in a.indices) { val row = DoubleArray(b.size + 1) { Double.POSITIVE_INFINITY }; val next = IntArray(b.size + 1)
            // Cosine 1 maps to distance 0 and cosine −1 to 1; on cost ties minBy takes the first
            // index, so the diagonal step is preferred, and the step count follows whichever
            // predecessor won.
            for (y in b.indices) { val cosine = a[x].indices.sumOf { a[x][it] * b[y][it] }; val distance = (1.0 - cosine).coerceIn(0.0, 2.0) / 2.0; val best = doubleArrayOf(costs[y], costs[y + 1], row[y]).indices.minBy { doubleArrayOf(costs[y], costs[y + 1], row[y])[it] }; row[y + 1] = doubleArrayOf(costs[y], costs[y + 1], row[y])[best] + distance; next[y + 1] = when (best) { 0 -> lengths[y]; 1 -> lengths[y + 1]; else -> next[y] } + 1 }
            costs = row; lengths = next
        }
        // A total cost of 3.0 over a 30-step path gives 1 − 0.1 = 0.90, exactly the threshold.
        return (1.0 - costs.last() / lengths.last().coerceAtLeast(1)).coerceIn(0.0, 1.0)
    }
}
