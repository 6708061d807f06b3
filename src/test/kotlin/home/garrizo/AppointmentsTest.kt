/*
 * Tests AppointmentFlow's dialog against an in-memory JSON string, and tests how AppointmentDates
 * and NaturalCommands read spoken dates and times. The flow loads and saves only through the two
 * lambdas, so stored holds exactly what the flow last wrote.
 */
package home.garrizo

import android.app.Application
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppointmentsTest {
    private var stored = "[]"
    /**
     * The save lambda returns true to report that storing worked.
     */
    private val flow = AppointmentFlow({ AppointmentJson.decode(stored) }, { stored = AppointmentJson.encode(it); true })
    /**
     * Built from the real current date, so it matches what "tomorrow at 10" resolves to while the
     * test runs.
     */
    private val tomorrowAtTen = LocalDateTime.of(LocalDate.now().plusDays(1), LocalTime.of(10, 0))

    @Test
    fun dialogSavesDentistTomorrowAtTen() {
        // While no dialog is active, handle ignores even a full appointment sentence and returns
        // null.
        assertNull(flow.handle("dentist tomorrow at 10"))
        // The reply's second field is true while the dialog waits for more and false once the
        // appointment is saved, which agrees with flow.active afterwards.
        assertEquals(AppointmentReply("What's the appointment?", true), flow.handle("Save appointment"))
        val saved = Appointment("dentist", tomorrowAtTen)
        assertEquals(AppointmentReply("Appointment saved: ${saved.spoken()}.", false), flow.handle("dentist tomorrow at 10"))
        assertEquals(listOf(saved), AppointmentJson.decode(stored))
        assertFalse(flow.active)
    }

    @Test
    fun dialogAsksForWhatIsMissingAndCanBeCancelled() {
        flow.handle("Save appointment")
        assertEquals("What date? Say today, tomorrow or a calendar date.", flow.handle("Haircut")!!.text)
        // An unreadable date repeats the same question instead of moving on, and after a date the
        // dialog asks for the time.
        assertEquals("What date? Say today, tomorrow or a calendar date.", flow.handle("someday")!!.text)
        assertEquals("What time is the appointment?", flow.handle("tomorrow")!!.text)
        assertEquals("Appointment cancelled.", flow.handle("cancel")!!.text)
        // Cancelling writes nothing, so storage keeps its empty list.
        assertEquals("[]", stored)
    }

    @Test
    fun spokenDatesAndTimes() {
        val today = LocalDate.of(2025, 3, 5) // a Wednesday
        // From a Wednesday, "on Friday" is two days ahead in the same week. A March date that has
        // already passed resolves into the following year.
        assertEquals(LocalDate.of(2025, 3, 7), AppointmentDates.calendarDate("on Friday", today))
        assertEquals(LocalDate.of(2026, 3, 1), AppointmentDates.calendarDate("1st of March", today))
        assertEquals(LocalDate.of(2025, 12, 25), AppointmentDates.date("December 25", today))
        assertNull(AppointmentDates.date("2025-03-04", today))
        assertEquals(LocalTime.of(19, 30), AppointmentDates.time("7:30 p.m."))
        assertEquals(LocalTime.of(6, 0), AppointmentDates.time("at six"))
        // 13 is not an hour on the 12-hour clock, so "13 pm" gives null.
        assertNull(AppointmentDates.time("13 pm"))
        val booked = NaturalCommands.parse("Book a dentist appointment tomorrow at 10")!!
        // NaturalCommands hands back the date and time as text, and the same AppointmentDates
        // functions turn it into tomorrow at ten.
        assertEquals(tomorrowAtTen, LocalDateTime.of(AppointmentDates.date(booked.date, LocalDate.now()), AppointmentDates.time(booked.time)))
    }
}
