package home.garrizo

/** Bound reference that releases speech focus on [audio]. */
internal fun releaseVisionSpeechFocus(audio: Audio): () -> Unit = audio::releaseSpeechFocus
