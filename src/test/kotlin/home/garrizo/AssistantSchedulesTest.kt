/*
 * Robolectric tests for AssistantSchedules over the shadow AlarmManager. A parsed TIMER or
 * REMINDER gets its due time from AssistantTime and becomes an exact alarm whose broadcast
 * resolves to AssistantAlarmReceiver. Each call builds a new AssistantSchedules on the same
 * context and still finds earlier items, so the schedule outlives the object, and restore() can
 * put alarms back after they are cancelled.
 */
package home.garrizo

import android.app.AlarmManager
import android.app.Application
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AssistantSchedulesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))

    /** What HouseholdAssistant does with a parsed TIMER or REMINDER. */
    private fun add(command: String): AssistantAction {
        val action = AssistantWords.parse(command)!!
        // A timer is stored under the label "Timer" with its flag set, while a reminder keeps its
        // spoken text as the label.
        AssistantSchedules(context).add(AssistantTime.due(action.time), if (action.action == "TIMER") "Timer" else action.text, action.action == "TIMER")
        return action
    }

    @Test
    fun timerSetsExactReminderAlarmForTheReceiverAndIsTakenWhenItFires() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val before = System.currentTimeMillis()
        add("Set a timer for 2 minutes")
        val alarm = alarms.scheduledAlarms.single()
        // The trigger time must lie two minutes after some moment within the add call. For
        // example, a start at 1,000 ms allows nothing earlier than 121,000 ms.
        assertTrue(alarm.triggerAtMs in before + 120_000..System.currentTimeMillis() + 120_000)
        // A window length of zero marks an exact alarm and not an inexact, batched one.
        assertEquals(0L, alarm.windowLengthMs)
        val broadcast = shadowOf(alarm.operation).savedIntent
        assertEquals("home.garrizo.REMINDER", broadcast.action)
        assertEquals("home.garrizo.AssistantAlarmReceiver", context.packageManager.queryBroadcastReceivers(broadcast, 0).single().activityInfo.name)
        assertEquals("Timer: 2 minutes left", AssistantSchedules(context).description())
        // take looks the item up by the id carried in the broadcast, returns its bundle and
        // removes it, so the description that follows is empty.
        val item = AssistantSchedules(context).take(broadcast.getStringExtra("id")!!)!!
        assertTrue(item.getBoolean("timer"))
        assertEquals("No active timers or reminders.", AssistantSchedules(context).description())
    }

    @Test
    fun reminderComesBackAfterRebootAndIsDeletedByName() {
        val action = add("Remind me at 7 pm to call mum")
        assertEquals("call mum", action.text)
        val alarm = alarms.scheduledAlarms.single()
        val due = Instant.ofEpochMilli(alarm.triggerAtMs).atZone(ZoneId.systemDefault())
        assertEquals(LocalTime.of(19, 0), due.toLocalTime())
        // 7 pm is always scheduled strictly in the future and within a day, so a run after 19:00
        // lands on the next day.
        assertTrue(alarm.triggerAtMs - System.currentTimeMillis() in 1..86_400_000)
        // Cancelling the PendingIntent removes only the alarm. The stored reminder stays, and
        // restore() schedules it again at the same instant.
        context.getSystemService(AlarmManager::class.java).cancel(alarm.operation)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        AssistantSchedules(context).restore()
        assertEquals(alarm.triggerAtMs, alarms.scheduledAlarms.single().triggerAtMs)
        val delete = NaturalCommands.parse("Delete reminder call mum")!!
        assertEquals("DELETE_REMINDER", delete.action)
        // The parsed text from the delete command finds the reminder by name, and its alarm is
        // cancelled too.
        assertEquals("Deleted 1 reminder.", AssistantSchedules(context).delete(ScheduleDelete("reminder", delete.text, delete.all)))
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun spokenDurationsAndTimes() {
        val now = System.currentTimeMillis()
        // An hour and a half is 5,400,000 ms. The 2,000 ms tolerance covers the time between
        // reading now and the call.
        assertEquals(5_400_000.0, (AssistantTime.due("an hour and a half") - now).toDouble(), 2_000.0)
        assertEquals(25_000.0, (AssistantTime.due("in twenty five seconds") - now).toDouble(), 2_000.0)
        // An empty phrase throws, and the exception message is the spoken prompt for a time.
        val message = runCatching { AssistantTime.due("") }.exceptionOrNull()!!.message
        assertEquals("When? Say, for example, in 10 minutes or at 7 pm.", message)
    }
}
