/*
 * Fires stored timers and reminders. A REMINDER broadcast looks up its item by id, posts a
 * notification, sets the engine status and, after one second, speaks the text. Every other
 * broadcast only asks AssistantSchedules to restore. If a conversation, intercom activity,
 * recording or playback is underway, the reminder goes to a low-importance silent channel and is
 * not spoken.
 */
package home.garrizo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.os.Handler
import android.os.Looper
import android.provider.Settings

class AssistantAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other broadcast (e.g. boot) re-registers the stored schedules
        if (intent.action != "home.garrizo.REMINDER") {
            // Returns straight after restoring, so no notification is shown for these broadcasts.
            AssistantSchedules(context).restore()
            return
        }
        val store = AssistantSchedules(context)
        // An unknown or empty id makes take return null, and the broadcast is dropped without
        // notice.
        val item = store.take(intent.getStringExtra("id").orEmpty()) ?: return
        val engine = (context.applicationContext as GarrizoApp).engine
        // Busy state is sampled once, at receive time, and decides both the channel and whether
        // speech follows.
        val quiet = engine.conversations.state.value != null ||
            engine.floor.state.value.phase != IntercomPhase.IDLE ||
            engine.audio.recording.get() || engine.audio.playing.get()
        val manager = context.getSystemService(NotificationManager::class.java)
        val normal = "assistant-reminders"
        // Both channels are created on every reminder. Android ignores sound changes to an
        // existing channel, so the first creation fixes each channel's sound.
        manager.createNotificationChannel(
            NotificationChannel(normal, "Timers and reminders", NotificationManager.IMPORTANCE_HIGH)
                .apply {
                    setSound(
                        Settings.System.DEFAULT_ALARM_ALERT_URI,
                        AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build(),
                    )
                },
        )
        manager.createNotificationChannel(
            NotificationChannel("assistant-reminders-quiet", "Reminders during calls", NotificationManager.IMPORTANCE_LOW)
                .apply { setSound(null, null) },
        )
        // Tapping the notification opens MainActivity. FLAG_IMMUTABLE stops other apps from
        // changing the intent.
        val open = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val text = if (item.getBoolean("timer")) "Your timer has finished." else "Reminder: ${item.getString("text")}"
        manager.notify(
            item.getString("id").hashCode(),
            Notification.Builder(context, if (quiet) "assistant-reminders-quiet" else normal)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle("Garrizo reminder")
                .setContentText(text)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build(),
        )
        engine.status.value = text
        // Speech waits one second after the notification sound, and is skipped entirely when
        // quiet.
        Handler(Looper.getMainLooper()).postDelayed({ if (!quiet) engine.speakVisionAnswer(text) }, 1_000)
    }
}
