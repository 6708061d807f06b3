/*
 * Runs several keyword-spotting configurations side by side over the same audio for a speech test.
 * Construction opens one spotter stream per wake variant, and a variant whose stream cannot be
 * created keeps only an error name. accept() feeds every chunk to each stream, decodes, counts
 * detections per label, and updates the counters of the variant, the optional false-trigger phase
 * and the overall test. close() must be called to release the streams.
 */
package home.garrizo

import android.os.SystemClock
import com.k2fsa.sherpa.onnx.KeywordSpotter
import com.k2fsa.sherpa.onnx.OnlineStream

/** Feeds each audio segment to a separate KWS stream per wake variant. */
internal class WakeComparison(
    private val spotter: KeywordSpotter,
    private val test: SpeechTestResult
) {
    private data class Stream(
        val variant: WakeVariantResult,
        val value: OnlineStream
    )

    private val streams = ArrayList<Stream>()

    /**
     * A failed variant is left out of streams, so accept() never touches it.
     */
    init {
        test.variants.forEach {
            try {
                streams += Stream(it, spotter.createStream(it.config.keywords()))
            } catch (e: Exception) {
                it.counters.error = e.javaClass.simpleName
            }
        }
    }

    fun accept(samples: FloatArray, capturedMs: Long) {
        val began = SystemClock.elapsedRealtime()
        streams.forEach { stream ->
            val phase = if (test.falseTrigger)
                stream.variant.phases[FalseTriggerPhases.index(capturedMs - test.began)] else null
            // Skips a stream after an earlier chunk has recorded an error for it.
            if (stream.variant.counters.error != "None") return@forEach
            val feedStarted = SystemClock.elapsedRealtime()
            try {
                // Samples are passed at a 16000 Hz sample rate.
                stream.value.acceptWaveform(samples, WakeConfig.RATE)
                var decodes = 0L
                // Decodes as long as the spotter has enough frames, so one chunk can yield several
                // decodes.
                while (spotter.isReady(stream.value)) {
                    spotter.decode(stream.value)
                    decodes++
                    val result = spotter.getResult(stream.value)
                    if (result.keyword.isNotEmpty()) {
                        stream.variant.detections++
                        val mode = if (
                            stream.variant.config.id == "answer_control"
                        ) WakeMode.ANSWER else WakeMode.WAKE
                        val detected = WakeConfig.detectedLabel(
                            mode,
                            result.tokens.joinToString(" "),
                            result.keyword
                        )
                        // Labels other than these three add to detections but to no per-label
                        // count.
                        when (detected) {
                            "Sill-ax" -> stream.variant.alternative++
                            "S-eye-lax" -> stream.variant.official++
                            "Answer" -> stream.variant.answer++
                        }
                        stream.variant.counters.detectedAt = System.currentTimeMillis()
                        phase?.detected(
                            detected,
                            capturedMs - test.began,
                            stream.variant.counters.detectedAt
                        )
                        // The overall test result follows the "current" variant, and in
                        // false-trigger tests also "default_threshold", so these two can both
                        // report the same chunk.
                        if (stream.variant.config.id == "current") {
                            test.detected(detected)
                            test.counters.detectedAt = stream.variant.counters.detectedAt
                        } else if (
                            test.falseTrigger &&
                            stream.variant.config.id == "default_threshold"
                        ) {
                            test.detected(detected)
                            test.counters.detectedAt = stream.variant.counters.detectedAt
                        }
                        // Resets the stream after a hit so the same keyword is not reported again
                        // on later decodes.
                        spotter.reset(stream.value)
                    }
                }
                stream.variant.counters.fed(
                    samples,
                    SystemClock.elapsedRealtime(),
                    SystemClock.elapsedRealtime() - feedStarted,
                    decodes
                )
                phase?.counters?.fed(
                    samples,
                    SystemClock.elapsedRealtime(),
                    SystemClock.elapsedRealtime() - feedStarted,
                    decodes
                )
                // Overall test counters are fed only by the same variants that drive the test
                // result.
                if (
                    stream.variant.config.id == "current" ||
                    (
                        test.falseTrigger &&
                        stream.variant.config.id == "default_threshold"
                    )
                ) {
                    // Unlike the per-variant counters, the time here is measured from the start of
                    // the whole call, so it includes the streams fed earlier.
                    test.counters.fed(
                        samples,
                        SystemClock.elapsedRealtime(),
                        SystemClock.elapsedRealtime() - began,
                        decodes
                    )
                }
            } catch (e: Exception) {
                // The error name both records the failure and stops later chunks for this stream
                // through the check above.
                stream.variant.counters.error = e.javaClass.simpleName
                phase?.counters?.error = e.javaClass.simpleName
            }
        }
        // Keeps the slowest full pass over all streams seen so far.
        test.comparisonMaxMs = maxOf(
            test.comparisonMaxMs,
            SystemClock.elapsedRealtime() - began
        )
    }

    fun close() {
        // Clearing the list after release makes a later accept() a no-op.
        streams.forEach { it.value.release() }
        streams.clear()
    }
}
