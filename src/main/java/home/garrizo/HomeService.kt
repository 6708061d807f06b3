/*
 * Foreground service that keeps the engine's networking running while the home runtime is wanted
 * (GarrizoApp starts and stops it). A configured station also holds a wake lock through
 * StationPower. The companion posts the message and call notifications the other parts ask for.
 */
package home.garrizo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

/**
 * Keeps the process in the foreground and the engine running while the home runtime is wanted, or
 * for a call. onStartCommand always enters the foreground first, then either stops at once or
 * starts the engine and reports to StationPower that the service runs, with the device's role and
 * whether it has a home root; onDestroy sends the same report with false. All notifications in the
 * companion are built by notification, which registers the three channels first. Each kind uses
 * one fixed ID, so a new one replaces the last.
 */
class HomeService : Service() {
    private val engine get() = (application as GarrizoApp).engine
    /**
     * Set by the acquire callback passed to StationPower below and cleared by the release
     * callback.
     */
    private var wake: PowerManager.WakeLock? = null
    private val power = StationPower(
        { wake = (getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "garrizo:station").apply { acquire() } },
        { wake?.takeIf { it.isHeld }?.release(); wake = null },
    )

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val conversation = intent?.action == ACTION_CONVERSATION
        // startForeground runs before the wanted check because a service launched with
        // startForegroundService must enter the foreground even when it stops straight away.
        val notification = notification(this, SERVICE_CHANNEL, "Garrizo Home", "Available to your household", true)
        if (Build.VERSION.SDK_INT >= 29) {
            val type = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC or
                // A call adds the microphone type, giving DATA_SYNC | MICROPHONE; any other start
                // uses DATA_SYNC alone.
                if (conversation) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0
            startForeground(SERVICE_ID, notification, type)
        } else startForeground(SERVICE_ID, notification)
        // Started after a boot or for a call while not wanted: nothing keeps it running.
        if (!conversation && !engine.homeRuntimeWanted()) { stopSelf(); return START_NOT_STICKY }
        engine.start()
        power.update(true, engine.store.role, engine.store.root.isNotBlank())
        // START_STICKY asks the system to recreate the service after it is killed; the early stop
        // above returns START_NOT_STICKY instead.
        return START_STICKY
    }

    override fun onDestroy() {
        power.update(false, engine.store.role, engine.store.root.isNotBlank())
        // The engine is stopped only when the runtime is no longer wanted; otherwise it outlives
        // the service.
        if (!engine.homeRuntimeWanted()) engine.stop()
        super.onDestroy()
    }

    companion object {
        private const val SERVICE_CHANNEL = "home-service"
        private const val MESSAGE_CHANNEL = "home-messages"
        private const val CALL_CHANNEL = "home-calls"
        private const val SERVICE_ID = 300
        private const val MESSAGE_ID = 301
        private const val CONVERSATION_ID = 302
        private const val ACTION_CONVERSATION = "home.garrizo.CONVERSATION"

        /** Puts the service in the foreground with microphone use before a call starts. */
        fun prepareConversation(context: Context) {
            // Any failure to start the service is swallowed here, so the caller goes on to place
            // the call either way.
            runCatching { context.startForegroundService(Intent(context, HomeService::class.java).setAction(ACTION_CONVERSATION)) }
        }

        fun notifyMessage(context: Context, title: String, text: String) =
            manager(context).notify(MESSAGE_ID, notification(context, MESSAGE_CHANNEL, title, text, false))

        fun notifyConversation(context: Context, name: String) =
            manager(context).notify(CONVERSATION_ID, notification(context, CALL_CHANNEL, "Garrizo call", "In a call with $name", true))

        fun clearConversationNotification(context: Context) = manager(context).cancel(CONVERSATION_ID)

        /**
         * Registers all three channels on every call; registering an existing channel ID again
         * does not change its importance.
         */
        private fun manager(context: Context) = (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).apply {
            createNotificationChannel(NotificationChannel(SERVICE_CHANNEL, "Home availability", NotificationManager.IMPORTANCE_MIN))
            createNotificationChannel(NotificationChannel(MESSAGE_CHANNEL, "Messages", NotificationManager.IMPORTANCE_HIGH))
            createNotificationChannel(NotificationChannel(CALL_CHANNEL, "Calls", NotificationManager.IMPORTANCE_LOW))
        }

        private fun notification(context: Context, channel: String, title: String, text: String, ongoing: Boolean): Notification {
            manager(context)
            // Every notification opens MainActivity through the same request code 0, and
            // FLAG_IMMUTABLE stops other apps filling in the intent.
            val open = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
            return Notification.Builder(context, channel).setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(title).setContentText(text).setContentIntent(open).setOngoing(ongoing)
                .setAutoCancel(!ongoing).build()
        }
    }
}
