/*
 * Wraps a sherpa-onnx keyword spotter loaded from the wake/ assets. begin chooses a keyword list
 * for the WakeMode and opens a single stream. accept feeds audio into that stream and returns the
 * first keyword it hears. stop releases the stream, and close releases both the stream and the
 * spotter. Until begin has run, accept returns an empty string.
 */
package home.garrizo

import android.content.Context
import com.k2fsa.sherpa.onnx.KeywordSpotter
import com.k2fsa.sherpa.onnx.KeywordSpotterConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineStream
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig

/**
 * Thin seam. A stream is only ever created for the state that is listening.
 */
class GarrizoWakeWord(context: Context) : WakeWord {

    /**
     * The spotter is a zipformer2 transducer running on one thread. The threshold of 0.6 and the
     * two trailing blanks apply to every stream, while each stream gets its own keyword list from
     * begin.
     */
    private val config = KeywordSpotterConfig(
        modelConfig = OnlineModelConfig(
            transducer = OnlineTransducerModelConfig(
                encoder = "wake/encoder.onnx",
                decoder = "wake/decoder.onnx",
                joiner = "wake/joiner.onnx",
            ),
            tokens = "wake/tokens.txt",
            numThreads = 1,
            modelType = "zipformer2",
        ),
        keywordsFile = "wake/keywords.txt",
        keywordsThreshold = 0.6f,
        numTrailingBlanks = 2,
    )
    private val spotter = KeywordSpotter(context.assets, config)
    private var stream: OnlineStream? = null

    override val available = true
    override val explanation =
        "Opt-in local listening: say Hey followed by this device’s configured name, then wait for the tone or continue with your question. The existing Garrizo wake phrase also works. No cloud wake recognition or stored wake audio. Android shows microphone use. Intercom and assistant speech suspend listening."

    /**
     * The keyword grammar changes with talk state.
     */
    fun begin(mode: WakeMode, devicePhones: String? = null, sensitivity: DeviceWakeSensitivity = DeviceWakeSensitivity.BALANCED) {
        // Releases any earlier stream first, so repeated begin calls never leave an old stream
        // open.
        stop()
        // Any mode other than WAKE, ANSWER or END throws an IllegalStateException through error.
        val list = when (mode) {
            // With device phones, wake on this device's name; otherwise use the default wake keywords.
            WakeMode.WAKE -> devicePhones?.let { DeviceKeywordWake.keywords(it, sensitivity) } ?: WakeConfig.realWakeKeywords(sensitivity)
            WakeMode.ANSWER -> WakeConfig.incomingKeywords(devicePhones, sensitivity)
            WakeMode.END -> WakeConfig.endingKeywords(devicePhones, sensitivity)
            else -> error("Inactive")
        }
        // The stream spots the keywords chosen for this mode rather than those in keywordsFile.
        stream = spotter.createStream(list)
    }

    /** Number of decoder steps run so far. */
    var decodeSteps = 0L
        private set
    /** Tokens of the most recent keyword hit. */
    var lastPhones = ""
        private set
    /** Human-readable summary of the spotter settings. */
    val configuration: String
        get() = "Idle wake threshold=0.25; idle boost=1.5; " +
            "ANSWER/END threshold=${config.keywordsThreshold}; boost=${config.keywordsScore}; " +
            "beam=${config.maxActivePaths}; trailing blanks=${config.numTrailingBlanks}; " +
            "features=${config.featConfig}"

    fun accept(samples: FloatArray): String {
        val current = stream ?: return ""
        // The audio is declared to be at 16 kHz, so callers must pass samples at that rate.
        current.acceptWaveform(samples, 16000)
        // Decodes every ready frame and counts each step. It returns on the first hit after
        // resetting the stream, so the same keyword is not reported again on the next decode.
        while (spotter.isReady(current)) {
            spotter.decode(current)
            decodeSteps++
            val hit = spotter.getResult(current)
            if (hit.keyword.isNotEmpty()) {
                // Stores the hit's tokens joined by spaces; for example, tokens a and b become "a
                // b".
                lastPhones = hit.tokens.joinToString(" ")
                spotter.reset(current)
                return hit.keyword
            }
        }
        // An empty result means there was no stream or no keyword in the audio decoded so far.
        return ""
    }

    /**
     * Does nothing when no stream is open.
     */
    override fun stop() { stream?.release(); stream = null }

    /** Compares a speech test result using the same spotter. */
    internal fun comparison(test: SpeechTestResult) = WakeComparison(spotter, test)

    /**
     * Releases the stream before the spotter that created it.
     */
    fun close() { stop(); spotter.release() }
}
