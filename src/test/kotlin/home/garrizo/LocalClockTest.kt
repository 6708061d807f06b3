package home.garrizo

import android.app.Application
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalClockTest {
    @Test
    fun answersTheTimeDayAndDate() {
        val before = LocalTime.now().withSecond(0).withNano(0)
        val answer = LocalClockQuestions.answer("What time is it?")!!
        val after = LocalTime.now().withSecond(0).withNano(0)
        val format = DateTimeFormatter.ofPattern("h:mm a", Locale.UK)
        assertTrue(answer, answer == "It's ${before.format(format)}." || answer == "It's ${after.format(format)}.")
        assertTrue(LocalClockQuestions.answer("what's the date")!!.matches(Regex("It's [A-Z][a-z]+day \\d{1,2} [A-Z][a-z]+ \\d{4}\\.")))
        assertNull(LocalClockQuestions.answer("what time is the match"))
    }

    @Test
    fun localVoiceSaysClockTimesPlainly() {
        ShadowTextToSpeech.addVoice(Voice("local", Locale.getDefault(), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        val speaker = LocalSpeaker(RuntimeEnvironment.getApplication(), AudioDiagnostics())
        idleMainLooper()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        idleMainLooper()
        assertEquals(SpeechResult.ACCEPTED, speaker.say("Appointment saved: dentist on 6 March 2025 at 10:00 am."))
        assertEquals("Appointment saved: dentist on 6 March 2025 at 10 a.m.", tts.lastSpokenText)
        speaker.say("It's 7:05 pm.")
        assertEquals("It's 7:05 p.m.", tts.lastSpokenText)
    }
}
