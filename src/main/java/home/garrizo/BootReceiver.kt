/*
 * When boot completes, restarts HomeService as a foreground service if
 * PersonalAvailability.resumeAfterBoot approves the stored settings. On every boot it also resumes
 * the local AI host and restores assistant schedules.
 */
package home.garrizo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val preferences = context.getSharedPreferences("home", Context.MODE_PRIVATE)
        if (intent?.action == Intent.ACTION_BOOT_COMPLETED &&
            PersonalAvailability.resumeAfterBoot(
                !preferences.getString("root", "").isNullOrEmpty(),
                preferences.getString("role", "").orEmpty(),
                preferences.getString(
                    "backgroundAvailability",
                    "FOREGROUND_ONLY",
                ).orEmpty(),
                LocalAiHost.enabled(context),
            )
        ) {
            // A failed foreground start is caught, so the AI host and the schedules are still
            // restored below.
            runCatching { context.startForegroundService(Intent(context, HomeService::class.java)) }
        }
        if (intent?.action == Intent.ACTION_BOOT_COMPLETED) {
            LocalAiHost.resume(context)
            AssistantSchedules(context).restore()
        }
    }
}
