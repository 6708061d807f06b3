package home.garrizo

/** Bound reference that stops [speaker]. */
internal fun stopVisionSpeechLocal(speaker: LocalSpeaker): () -> Unit = speaker::stop
