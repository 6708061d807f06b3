/*
 * Chooses an offline text-to-speech voice for the requested locale, speaks text through it and
 * publishes progress through state flows. recheck builds a fresh backend, and its init callback
 * runs configure. configure tries compatible offline voices first, then falls back to selecting by
 * language, and ends by setting a VoiceState. say submits text only when READY and tracks
 * outstanding utterance ids, so speaking stays true until all of them finish. The generation and
 * testGeneration counters let recheck, stop and close make older callbacks do nothing, and every
 * callback takes the same instance lock as the public methods.
 */
package home.garrizo

import android.speech.tts.TextToSpeech
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow

class LocalVoice(
    private val factory: () -> SpeechBackend,
    private val locale: () -> Locale = { Locale.getDefault() },
    private val diagnostic: (String) -> Unit = {},
) {
    val state = MutableStateFlow(VoiceState.INITIALIZING)
    val test = MutableStateFlow("Not tested")
    val speaking = MutableStateFlow(false)
    val details = MutableStateFlow("Recheck local voice to inspect Android's voice metadata.")

    // Null until recheck runs and after close; each recheck closes it and replaces it.
    private var backend: SpeechBackend? = null
    // Raised by recheck and close; callbacks capture it and drop their work when it no longer
    // matches.
    private var generation = 0
    // Raised whenever a voice test's result should no longer be shown, so an older test callback
    // cannot overwrite the test text.
    private var testGeneration = 0
    // Only ever incremented, so utterance ids are never reused within one instance.
    private var utteranceSerial = 0L
    // Ids of submitted utterances whose completion callback has not yet been handled.
    private val utterances = LinkedHashSet<Long>()

    @Synchronized
    fun recheck() {
        // If recheck runs twice, the first init callback sees epoch 1 against generation 2 and
        // returns without touching state.
        val epoch = ++generation
        testGeneration += 1
        test.value = "Not tested"
        utterances.clear()
        speaking.value = false
        details.value = "Initializing local voice; requestedLocale=${locale()}"
        // A failing close is ignored, so one bad backend cannot block reinitialisation.
        runCatching { backend?.close() }
        backend = null
        state.value = VoiceState.INITIALIZING
        try {
            val created = factory()
            backend = created
            // The callback may arrive on another thread, so it takes the same lock as the public
            // methods.
            created.initialize { result ->
                synchronized(this) {
                    if (epoch != generation) return@synchronized
                    details.value = "initResult=$result engine=${created.engine} requestedLocale=${locale()}"
                    diagnostic(
                        "initResult=$result engine=${created.engine} " +
                        "requestedLocale=${locale().toLanguageTag()}",
                    )
                    if (result != TextToSpeech.SUCCESS) {
                        state.value = VoiceState.INIT_FAILED
                    } else {
                        try {
                            configure(created, locale())
                        } catch (e: Exception) {
                            state.value = VoiceState.SELECTION_FAILED
                            diagnostic("selectionException=${e.javaClass.simpleName}")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Covers exceptions thrown by the factory or by initialize itself, not failures
            // reported through the callback.
            state.value = VoiceState.INIT_FAILED
            diagnostic("initException=${e.javaClass.simpleName}")
        }
    }

    // Every step is appended to notes and mirrored into details. The method always leaves state at
    // READY or at a failure or uncertainty state.
    private fun configure(platform: SpeechBackend, requested: Locale) {
        val engine = platform.engine
        val language = requested.language
        val canonicalLanguage = VoiceLanguages.language(requested)
        val notes = mutableListOf(
            "initResult=${TextToSpeech.SUCCESS} engine=$engine deviceLocale=$requested " +
                "language=$language canonicalLanguage=$canonicalLanguage",
        )

        // Records a note and publishes the full note log as the details text.
        fun note(message: String) {
            notes += message
            details.value = notes.joinToString("\n")
        }

        // A failure to enumerate is recorded, and the search carries on as if there were no
        // voices.
        val voices: List<OfflineVoice> = runCatching { platform.voices() }
            .getOrElse { failure ->
                note("enumerationException=${failure.javaClass.simpleName}")
                emptyList()
            }
        val current = runCatching { platform.currentVoice() }.getOrNull()
        // Distinct by name keeps the first entry, so an enumerated voice wins over a current voice
        // with the same name.
        val observed = (voices + listOfNotNull(current)).distinctBy { it.name }
        note("enumerated=${voices.size} currentVoice=${current?.name ?: "unknown"}")
        // This logging only repeats the network and language checks that the filter below applies;
        // it decides nothing.
        observed.forEach { voice ->
            val compatible = VoiceLanguages.compatible(voice.locale, requested)
            note(
                "voice=${voice.name} locale=${voice.locale} " +
                    "language=${voice.locale.language} country=${voice.locale.country} " +
                    "variant=${voice.locale.variant} networkRequired=${voice.network} " +
                    "features=${voice.features.sorted()} compatible=$compatible " +
                    "decision=${when {
                        voice.network -> "reject:explicit_network_required"
                        !compatible -> "reject:language_mismatch"
                        else -> "eligible:offline_metadata"
                    }}",
            )
        }
        // Boolean order puts true first when descending, so exact locale matches are tried first
        // and ties go by name; with compatible voices "a" inexact and "b" exact, "b" is tried
        // first.
        val offlineMatch = observed
            .filterNot(OfflineVoice::network)
            .filter { VoiceLanguages.compatible(it.locale, requested) }
            .sortedWith(
                compareByDescending<OfflineVoice> { VoiceLanguages.exact(it.locale, requested) }
                    .thenBy(OfflineVoice::name),
            )
        // Set when any attempt is rejected, so the end state becomes SELECTION_FAILED rather than
        // NO_OFFLINE_VOICE.
        var candidateFailure = false
        offlineMatch.forEach { voice ->
            val result = platform.select(voice)
            note("setVoice=${voice.name} result=$result")
            diagnostic("voice=${voice.name} locale=${voice.locale} network=false setVoiceResult=$result")
            if (result == TextToSpeech.SUCCESS) {
                val selected = platform.currentVoice()
                // After a successful select, an unknown current voice is accepted; a known one
                // must be offline and compatible, in case the engine chose another voice.
                if (selected == null || (
                        !selected.network &&
                            VoiceLanguages.compatible(selected.locale, requested)
                    )
                ) {
                    state.value = VoiceState.READY
                    note("READY: selected offline voice")
                    // The first accepted candidate ends the method; the language fallback runs
                    // only when every candidate failed.
                    return
                }
                note("reject:engine_selected_different_or_network_voice")
            }
            candidateFailure = true
        }
        val available = platform.languageAvailable(requested)
        val features = platform.languageFeatures(requested)
        note("isLanguageAvailable=$available languageFeatures=${features.sorted()}")
        // Non-negative availability codes are treated as usable; negative codes skip straight to
        // the final state.
        if (available >= 0) {
            val languageResult = platform.selectLanguage(requested)
            note("setLanguage=$languageResult")
            if (languageResult >= 0) {
                val selected = platform.currentVoice()
                note(
                    "languageSelectedVoice=${selected?.name ?: "unknown"} " +
                        "locale=${selected?.locale} networkRequired=${selected?.network ?: "unknown"} " +
                        "features=${selected?.features?.sorted()}",
                )
                if (selected?.network == true) {
                    note("reject:explicit_network_required_after_setLanguage")
                    state.value = VoiceState.NO_OFFLINE_VOICE
                    return
                }
                if (selected != null && !VoiceLanguages.compatible(selected.locale, requested)) {
                    note("reject:wrong_language_after_setLanguage")
                    state.value = VoiceState.SELECTION_FAILED
                    return
                }
                // When no voice is reported, the embedded-synthesis feature is the only evidence
                // that speech stays offline.
                val embedded = TextToSpeech.Engine.KEY_FEATURE_EMBEDDED_SYNTHESIS in features
                if (selected != null || embedded) {
                    platform.embeddedOnly(embedded)
                    state.value = VoiceState.READY
                    note(
                        "READY: language fallback proof=" +
                            if (embedded) "embeddedTts_required_per_request" else "selected_offline_voice",
                    )
                    diagnostic("languageFallback=$requested setLanguageResult=$languageResult embedded=$embedded network=false")
                    return
                }
                // The language was accepted but nothing shows it is offline, so the voice is not
                // marked READY.
                state.value = VoiceState.OFFLINE_UNCONFIRMED
                note("unknown:language_available_without_offline_evidence")
                return
            }
            candidateFailure = true
        }
        // For example, no observed voices with LANG_MISSING_DATA gives NO_OFFLINE_VOICE, while no
        // voices with any other negative code gives OFFLINE_UNCONFIRMED.
        state.value = when {
            candidateFailure -> VoiceState.SELECTION_FAILED
            observed.isEmpty() && available != TextToSpeech.LANG_MISSING_DATA ->
                VoiceState.OFFLINE_UNCONFIRMED
            else -> VoiceState.NO_OFFLINE_VOICE
        }
        note("state=${state.value}")
        diagnostic("state=${state.value} languageAvailable=$available")
    }

    @Synchronized
    fun say(text: String, done: ((Boolean) -> Unit)? = null): SpeechResult {
        // When not READY, the method returns early and touches no counters or flows.
        if (state.value != VoiceState.READY) return state.value.result()
        val epoch = generation
        val id = ++utteranceSerial
        utterances += id
        speaking.value = true
        return try {
            // READY is set only by configure for the current generation's backend, and recheck and
            // close both change state when they drop backend.
            val backend = backend!!
            val result = backend.speak(LocalClockQuestions.spokenAnswer(text)) { success ->
                synchronized(this) {
                    // remove fails if stop or close already cleared the id, so done never runs
                    // after those calls and never runs twice for one id.
                    if (epoch != generation || !utterances.remove(id)) return@synchronized
                    // With two utterances queued, finishing the first leaves speaking true until
                    // the second also completes.
                    speaking.value = utterances.isNotEmpty()
                    diagnostic("utterance=${if (success) "completed" else "failed"}")
                    done?.invoke(success)
                }
            }
            diagnostic("speakResult=$result")
            if (result == TextToSpeech.SUCCESS) {
                SpeechResult.ACCEPTED
            } else {
                // A rejected submission is rolled back at once because no completion callback is
                // expected for it.
                utterances.remove(id)
                speaking.value = utterances.isNotEmpty()
                SpeechResult.SUBMISSION_FAILED
            }
        } catch (e: Exception) {
            utterances.remove(id)
            speaking.value = utterances.isNotEmpty()
            diagnostic("speakException=${e.javaClass.simpleName}")
            SpeechResult.SUBMISSION_FAILED
        }
    }

    @Synchronized
    fun testVoice(): SpeechResult {
        // Captured so that only the callback of the latest, unstopped test can write the result.
        val marker = ++testGeneration
        test.value = "Submitting local voice test…"
        val result = say("Garrizo local announcement voice test.") { success ->
            if (marker == testGeneration) test.value = if (success) {
                "Completed successfully. Did you hear the voice?"
            } else {
                "Local voice test failed during playback."
            }
        }
        // If the completion callback already ran during say, its result text is kept instead of
        // being overwritten.
        if (test.value == "Submitting local voice test…") {
            test.value = if (result == SpeechResult.ACCEPTED) {
                "Accepted; waiting for completion…"
            } else {
                result.label
            }
        }
        return result
    }

    @Synchronized
    fun stop() {
        // Both this bump and the cleared ids keep a pending test callback from reporting a result
        // after the stop.
        testGeneration += 1
        utterances.clear()
        speaking.value = false
        backend?.stop()
        // Only a test still waiting for completion is relabelled; finished or failed test texts
        // stay as they are.
        if (test.value.startsWith("Accepted")) test.value = "Local voice test stopped."
    }

    @Synchronized
    fun close() {
        // Late init or utterance callbacks are ignored from here on, and say returns CLOSED's
        // result until recheck runs.
        generation += 1
        testGeneration += 1
        utterances.clear()
        speaking.value = false
        backend?.close()
        backend = null
        state.value = VoiceState.CLOSED
    }
}
