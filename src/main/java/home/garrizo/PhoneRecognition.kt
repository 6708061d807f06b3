/*
 * Chooses and builds a speech recognizer for question listening, and describes the choice for
 * display. provider runs availability checks for Android's on-device recognizer, a
 * signature-checked Whisper service and Google's service through selectLazy, and create turns the
 * chosen value into a SpeechRecognizer. googleFailure feeds recognition errors back, so a failing
 * Google service is rejected for five minutes. That backoff lives in googleRetryAt and is shared
 * by every caller in the process.
 */
package home.garrizo

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.speech.SpeechRecognizer
import java.security.MessageDigest

object PhoneRecognition {
    const val WHISPER_PACKAGE = "org.woheller69.whisper"
    /**
     * Lowercase hex SHA-256 of a signing certificate; Whisper is accepted only when its single
     * signer matches this value.
     */
    private const val FDROID_SIGNER = "6190b7b096088d22ab194181622f6424a2b711c9f5f1f8d345c09f29bb160171"
    val whisperComponent = ComponentName(WHISPER_PACKAGE, "com.whispertflite.WhisperRecognitionService")
    val googleComponent = ComponentName(
        "com.google.android.tts",
        "com.google.android.apps.speech.tts.googletts.service.GoogleTTSRecognitionService",
    )
    /**
     * Elapsed-realtime instant before which Google is rejected; zero means no backoff. It is held
     * in memory only, so it resets with the process.
     */
    private var googleRetryAt = 0L

    fun googleFailure(error: Int) {
        if (googleShouldFallback(error)) googleRetryAt = SystemClock.elapsedRealtime() + 5 * 60_000L
    }

    /**
     * Timeouts, no-match, busy and permission errors don't count against Google; any other error
     * code, such as a network error, starts the backoff.
     */
    fun googleShouldFallback(error: Int): Boolean =
        error !in setOf(SpeechRecognizer.ERROR_SPEECH_TIMEOUT, SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_RECOGNIZER_BUSY,
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)

    fun create(context: Context, provider: LocalRecognition): SpeechRecognizer = when (provider) {
        // UNAVAILABLE always throws, and ANDROID throws below API 31; the ANDROID check in
        // provider also requires API 31.
        LocalRecognition.ANDROID -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
        else throw UnsupportedOperationException("On-device recognition requires Android 12")
        LocalRecognition.GOOGLE -> SpeechRecognizer.createSpeechRecognizer(context, googleComponent)
        LocalRecognition.WHISPER -> SpeechRecognizer.createSpeechRecognizer(context, whisperComponent)
        LocalRecognition.UNAVAILABLE -> throw UnsupportedOperationException("Recognition unavailable")
    }

    fun provider(context: Context): LocalRecognition {
        // Any exception yields false: a missing package or service, no signatures, or more than
        // one signer making single throw.
        fun whisperSubscribed(): Boolean = runCatching {
            val service = context.packageManager.getServiceInfo(whisperComponent, 0)
            val signatures = context.packageManager.getPackageInfo(WHISPER_PACKAGE, PackageManager.GET_SIGNATURES)
                .signatures ?: emptyArray()
            // Each byte is formatted as two lowercase hex digits, giving a 64-character string
            // comparable with FDROID_SIGNER.
            val digest = MessageDigest.getInstance("SHA-256").digest(signatures.single().toByteArray())
                .joinToString("") { "%02x".format(it) }
            // The service must be enabled, exported and protected by RECORD_AUDIO, and its signer
            // must match.
            service.enabled && service.applicationInfo.enabled && service.exported &&
                service.permission == Manifest.permission.RECORD_AUDIO && digest == FDROID_SIGNER
        }.getOrDefault(false)
        fun googleSubscribed(): Boolean {
            val prefs = context.getSharedPreferences("google-offline-test", Context.MODE_PRIVATE)
            // Google qualifies only if a stored test recorded offline true with error 0, and only
            // once the backoff has expired; a missing error key reads as -1 and fails.
            val tested = prefs.getBoolean("offline", false) && prefs.getInt("error", -1) == 0 &&
                SystemClock.elapsedRealtime() >= googleRetryAt
            // tested is evaluated first, so the package manager is queried only after the stored
            // test has passed.
            return tested && runCatching {
                val service = context.packageManager.getServiceInfo(googleComponent, 0)
                service.enabled && service.applicationInfo.enabled && service.exported
            }.getOrDefault(false)
        }
        // The checks are passed as functions rather than results, which leaves selectLazy to
        // decide which of them run.
        return LocalRecognition.selectLazy(
            { Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && runCatching { SpeechRecognizer.isOnDeviceRecognitionAvailable(context) }.getOrDefault(false) },
            ::whisperSubscribed,
            ::googleSubscribed,
        )
    }

    /**
     * Calls provider again, so the text reflects the current installation state and Google
     * backoff, and it can differ from a provider chosen earlier.
     */
    fun description(context: Context): String = when (provider(context)) {
        LocalRecognition.ANDROID -> "Question listening: Android on-device recognition"
        LocalRecognition.GOOGLE -> "Question listening: Google (offline preferred; disconnected test passed)"
        LocalRecognition.WHISPER -> "Question listening: local Whisper fallback (English model must be set up in Whisper)"
        LocalRecognition.UNAVAILABLE -> "Question listening unavailable. Install and set up Whisper for a local fallback."
    }
}
