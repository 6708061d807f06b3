/*
 * Chooses one local speech recognition engine from availability checks in a fixed priority order,
 * returning UNAVAILABLE when every check is false.
 */
package home.garrizo

enum class LocalRecognition {
    ANDROID,
    GOOGLE,
    WHISPER,
    UNAVAILABLE;

    companion object {
        // Android is preferred when available, then a verified Google recognizer,
        // then an installed Whisper model.
        fun select(
            androidAvailable: Boolean,
            whisperInstalled: Boolean,
            googleVerified: Boolean = false,
        ): LocalRecognition =
            if (androidAvailable) ANDROID else if (googleVerified) GOOGLE else if (whisperInstalled) WHISPER else UNAVAILABLE

        /**
         * Same order as select, but each check is a lambda run only if all higher-priority checks
         * were false, so with Android available neither other check runs.
         */
        fun selectLazy(
            androidAvailable: () -> Boolean,
            whisperInstalled: () -> Boolean,
            googleVerified: () -> Boolean,
        ): LocalRecognition =
            if (androidAvailable()) ANDROID else if (googleVerified()) GOOGLE else if (whisperInstalled()) WHISPER else UNAVAILABLE
    }
}
