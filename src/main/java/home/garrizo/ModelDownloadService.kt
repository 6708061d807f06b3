/*
 * Runs queued model downloads as a foreground service, only over unmetered Wi-Fi. Every trigger
 * (start command, network callback, retry timer) goes through pump, which lets one pass at a time
 * run on the single-thread executor. A pass walks LocalModels.jobs, drops jobs whose artifact is
 * already installed, downloads the rest into hash-named .part files over the chosen Wi-Fi network,
 * and installs them. When a pass ends, the main thread stops the service if no jobs remain, or
 * schedules a retry with backoff after a retryable failure; the stopped flag, set in onDestroy,
 * makes passes and triggers end early.
 */
package home.garrizo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import java.io.File
import java.net.HttpURLConnection
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class ModelDownloadService : Service() {
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Set by compareAndSet in pump and cleared in the pass's finally block, so overlapping
     * triggers collapse into one pass; a trigger arriving mid-pass is dropped, not queued.
     */
    private val busy = AtomicBoolean()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Retry delay in ms: doubles after each scheduled retry up to 300 000, and goes back to 5 000
     * after an install or a newly available network, e.g. 5, 10, 20, 40, 80, 160, 300, 300 s.
     */
    private var retryMs = 5_000L
    private val retry = Runnable { pump() }
    /**
     * Volatile because the worker thread reads it while onDestroy sets it on the main thread.
     */
    @Volatile private var stopped = false
    private lateinit var connectivity: ConnectivityManager
    /**
     * Both callbacks post to the main handler, so pump is started from the main thread like the
     * other triggers.
     */
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) { handler.post { retryMs = 5_000L; pump() } }
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) { handler.post { pump() } }
    }

    override fun onBind(intent: Intent?) = null

    override fun onCreate() {
        super.onCreate()
        // Early return leaves connectivity uninitialized, which is why onDestroy checks
        // isInitialized; stopped makes any later pump return at once.
        if (!Edition.allows(Capability.MODEL_MANAGEMENT)) { stopped = true; stopSelf(); return }
        // Read by resume so a second start is not requested while this instance lives.
        running = true
        connectivity = getSystemService(ConnectivityManager::class.java)
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "AI model downloads", NotificationManager.IMPORTANCE_LOW)
        )
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).setAction("home.garrizo.OPEN_LOCAL_AI"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        startForeground(
            8767,
            Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Garrizo model download")
                .setContentText("Approved download; pauses without unmetered Wi-Fi")
                .setContentIntent(open)
                .setOngoing(true)
                .build(),
        )
        // Only Wi-Fi transport is requested here; internet and unmetered capabilities are
        // rechecked by wifi() on every use.
        connectivity.registerNetworkCallback(NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), callback)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks Android to recreate the service after it is killed, so queued jobs
        // resume.
        if (!Edition.allows(Capability.MODEL_MANAGEMENT)) { stopSelf(); return Service.START_NOT_STICKY }
        pump()
        return Service.START_STICKY
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        LocalModels.progress = "Download paused by Android; open Local AI to resume"
        stopSelf()
    }

    /**
     * Picks the first network that is Wi-Fi, has internet and is unmetered, or null; networks with
     * no capabilities are skipped.
     */
    private fun wifi(): Network? = connectivity.allNetworks.firstOrNull {
        val capabilities = connectivity.getNetworkCapabilities(it) ?: return@firstOrNull false
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    private fun pump() {
        if (!Edition.allows(Capability.MODEL_MANAGEMENT) || stopped || !busy.compareAndSet(false, true)) return
        // A pass is about to start, so a pending retry would be redundant.
        handler.removeCallbacks(retry)
        executor.execute {
            // The lock lives in the companion object, so passes from two service instances never
            // transfer at the same time.
            synchronized(transferLock) {
            var retryable = false
            try {
                for ((artifact, descriptor) in LocalModels.jobs(this)) {
                    if (stopped) break
                    if (LocalModels.installed(this, artifact)) { descriptor.delete(); continue }
                    val network = wifi()
                    // Not retryable: no timer is scheduled, and the Wi-Fi callback restarts pump
                    // when a network appears.
                    if (network == null) { LocalModels.progress = "Paused; waiting for unmetered Wi-Fi"; break }
                    try {
                        // Named by hash so a later pass reuses the same partial file.
                        val partial = File(LocalModels.modelDir(this), "${artifact.sha256}.part")
                        var logged = -1L
                        // Connections are opened through the chosen network; the condition passed
                        // along turns false once stopped or once wifi() returns a different
                        // network.
                        RangeDownload { url -> network.openConnection(url) as HttpURLConnection }.transfer(
                            artifact.url, partial, artifact.bytes, artifact.sha256, { !stopped && wifi() == network },
                        ) { done ->
                            // Report progress at most once per mebibyte.
                            val bucket = done / (1024 * 1024)
                            // E.g. done = 3 500 000 gives bucket 3; the next message appears only
                            // when done reaches 4 194 304.
                            if (bucket != logged) {
                                logged = bucket
                                LocalModels.progress = "${artifact.name}: $done / ${artifact.bytes} bytes (${done * 100 / artifact.bytes}%)"
                            }
                        }
                        LocalModels.progress = "Verifying ${artifact.name}"
                        LocalModels.install(this, artifact, partial, LocalModels.json(descriptor).getString("catalogue"))
                        File(partial.path + ".json").delete()
                        descriptor.delete()
                        LocalModels.progress = "Installed ${artifact.name}; select it to change the working model"
                        retryMs = 5_000L
                    } catch (e: RangeDownload.InvalidArtifact) {
                        descriptor.delete()
                        LocalModels.progress = e.message + "; previous model unchanged"
                    } catch (e: Exception) { retryable = true; LocalModels.progress = e.message + "; partial retained for resume"; break }
                }
            } finally {
                // Cleared before posting so the scheduled retry can claim busy again.
                busy.set(false)
                // Runs on the main thread: no jobs left stops the service; a retryable failure
                // with unmetered Wi-Fi present schedules pump after retryMs, then doubles the
                // delay.
                handler.post { if (!stopped) { if (LocalModels.jobs(this).isEmpty()) stopSelf() else if (retryable && wifi() != null) { handler.postDelayed(retry, retryMs); retryMs = (retryMs * 2).coerceAtMost(300_000L) } } }
            }
            }
        }
    }

    override fun onDestroy() {
        // Set first so a running pass and its transfer condition stop at their next check.
        stopped = true
        running = false
        handler.removeCallbacksAndMessages(null)
        if (::connectivity.isInitialized) runCatching { connectivity.unregisterNetworkCallback(callback) }
        // Interrupts the worker; a pass still holding transferLock finishes before any new one
        // starts.
        executor.shutdownNow()
        super.onDestroy()
    }

    companion object {
        @Volatile var running = false
        private val transferLock = Any()
        private const val CHANNEL = "ai-model-download"
        /**
         * Starts the service only when the capability is allowed, none is running and jobs are
         * queued.
         */
        fun resume(c: Context) {
            if (!Edition.allows(Capability.MODEL_MANAGEMENT) || running || LocalModels.jobs(c).isEmpty()) return
            c.startForegroundService(Intent(c, ModelDownloadService::class.java))
        }
    }
}
