/*
 * Stand-in for the sherpa-onnx keyword spotter (com.k2fsa.sherpa.onnx, a native speech model that
 * no registry here serves). Only the types and members GarrizoWakeWord and WakeComparison call.
 * No model runs: a stream takes 16 kHz audio and each decode step uses 10 ms of it, but a result
 * never names a keyword, so nothing (silence least of all) is ever reported as a detection.
 */
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager

data class OnlineTransducerModelConfig(val encoder: String = "", val decoder: String = "", val joiner: String = "")

data class OnlineModelConfig(
    val transducer: OnlineTransducerModelConfig = OnlineTransducerModelConfig(),
    val tokens: String = "",
    val numThreads: Int = 1,
    val modelType: String = "",
)

data class FeatureConfig(val sampleRate: Int = 16000)

data class KeywordSpotterConfig(
    val featConfig: FeatureConfig = FeatureConfig(),
    val modelConfig: OnlineModelConfig = OnlineModelConfig(),
    val maxActivePaths: Int = 4,
    val keywordsFile: String = "",
    val keywordsScore: Float = 1.0f,
    val keywordsThreshold: Float = 0.25f,
    val numTrailingBlanks: Int = 1,
)

class KeywordSpotterResult(val keyword: String, val tokens: Array<String>)

class OnlineStream internal constructor() {
    internal var samples = 0L
    internal var released = false

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        check(!released) { "Stream released" }
        this.samples += samples.size.toLong() * 16000 / sampleRate
    }

    fun release() { released = true }
}

class KeywordSpotter(assetManager: AssetManager, val config: KeywordSpotterConfig) {
    fun createStream(keywords: String = ""): OnlineStream = OnlineStream()

    fun isReady(stream: OnlineStream) = !stream.released && stream.samples >= FRAME

    fun decode(stream: OnlineStream) { stream.samples -= FRAME }

    fun getResult(stream: OnlineStream) = KeywordSpotterResult("", emptyArray())

    fun reset(stream: OnlineStream) { stream.samples = 0 }

    fun release() { }

    private companion object {
        const val FRAME = 160L
    }
}
