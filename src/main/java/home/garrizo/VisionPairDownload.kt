/*
 * Runs VisionDownloads.fetch on the IO dispatcher while a sibling coroutine copies its progress
 * string into status every 500 ms.
 */
package home.garrizo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun VisionModelsActivity.downloadPair(pair: VisionDownloadPair) = coroutineScope {
    // Mirror the download progress into the status line while fetching
    val monitor = launch { while (isActive) { status = VisionDownloads.progress; delay(500) } }
    try {
        // The transfer may continue only while the activity is alive and visible and on unmetered
        // Wi-Fi; otherwise fetch throws and the retry hint is shown.
        withContext(Dispatchers.IO) { VisionDownloads.fetch(this@downloadPair, pair) { alive && visible && unmeteredWifi() } }
        refresh()
        status = VisionDownloads.progress
    } catch (error: Exception) {
        status = (error.message ?: "Download interrupted") + ". Tap Download / resume to retry."
    } finally {
        // The monitor loops until cancelled, so without this coroutineScope would never return.
        monitor.cancel(); busy = false
    }
}
