/*
 * Lists motion recordings from paired stations and plays a chosen one after downloading it into a
 * cache folder. The screen has three levels: an overview with one summary button per station, a
 * detail list for one selected station with thumbnails, and a player. library() and play() each
 * rebuild the whole view through base() and replace the single job, cancelling the one before, so
 * only one load or download runs at a time. Watched state comes from the station's flag when
 * present, otherwise from local preferences. Playback is allowed only while canPlay() holds, and
 * it is checked again whenever a call or intercom flow emits.
 */
package home.garrizo

import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.VideoView

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.lifecycleScope

import java.io.File
import java.text.DateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MotionViewerActivity : ComponentActivity() {
    /**
     * Read from the application on every access; the cast throws if the application is not a
     * GarrizoApp.
     */
    private val engine get() = (application as GarrizoApp).engine
    private lateinit var body: LinearLayout
    private lateinit var notice: TextView
    /**
     * The current list-loading or download coroutine; each new screen cancels it before starting
     * its own.
     */
    private var job: Job? = null
    /**
     * The file of the current download. The progress callback compares it to ignore updates from
     * an older download, and stopPlayer() deletes it.
     */
    private var clip: File? = null
    private var player: VideoView? = null
    private var controls: MediaController? = null
    /**
     * True while the player screen is shown; the back handler uses it to choose between leaving
     * the player and leaving the list.
     */
    private var playing = false
    private val media by lazy { File(cacheDir, "motion-viewer").apply { mkdirs() } }
    /**
     * Keys have the form "peerId:recordingId" and are set to true once local playback starts.
     */
    private val watched by lazy { getSharedPreferences("phone-motion-watched", MODE_PRIVATE) }

    // Playback is only allowed while no call or intercom session is active
    private fun canPlay() = engine.conversations.state.value == null && engine.tvCalls.phoneCall.value == null && engine.floor.state.value.phase == IntercomPhase.IDLE
    /**
     * This only pauses and disables; when calls end, the controls come back but playback does not
     * resume by itself.
     */
    private fun updateAudio() {
        val canPlay = canPlay()
        if (!canPlay) player?.pause()
        controls?.isEnabled = canPlay
    }

    /**
     * The result is truncated, e.g. 18 at density 2.75 gives 49.5 and becomes 49.
     */
    private fun dp(n: Int) = (n * resources.displayMetrics.density).toInt()
    private fun text(value: String, size: Float = 17f) = TextView(this).apply {
        text = value; textSize = size; setTextColor(Color.WHITE); setPadding(0, dp(8), 0, dp(8))
    }
    private fun button(value: String, click: () -> Unit) = Button(this).apply {
        text = value; setOnClickListener { click() }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning here also skips the back handler, the cleanup and the flow collectors.
        if (engine.store.role != "PERSONAL") return finish()
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // From the player, back returns to the list. From a station's list, it clears the
                // selection. From the overview, it closes the activity.
                if (playing) stopPlayer() else {
                    if (selected == null) { finish(); return }
                    selected = null
                }
                library()
            }
        })
        // Remove clips left over from earlier sessions
        media.listFiles()?.filter { it.isFile && it.canonicalFile.parentFile == media.canonicalFile }?.forEach { it.delete() }
        library()
        // Each collector calls updateAudio() for every emitted value and lives as long as the
        // activity's lifecycleScope.
        lifecycleScope.launch { engine.conversations.state.collect { updateAudio() } }
        lifecycleScope.launch { engine.tvCalls.phoneCall.collect { updateAudio() } }
        lifecycleScope.launch { engine.floor.state.collect { updateAudio() } }
    }
    /**
     * Replaces the whole content view, so body and notice always point to the views of the newest
     * screen.
     */
    private fun base(title: String) {
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(18), dp(24), dp(18), dp(18)); setBackgroundColor(Color.rgb(16, 28, 27)) }
        setContentView(body)
        body.addView(text(title, 25f))
        notice = text(""); body.addView(notice)
    }
    /**
     * Null shows the all-stations overview; a peer limits the list and the loading to that
     * station.
     */
    private var selected: Peer? = null
    private fun library() {
        // Setting playing to false and calling stopPlayer() first releases any player and deletes
        // its clip before the screen is rebuilt.
        job?.cancel(); playing = false; stopPlayer(); base(selected?.let { "${it.member.name} · Motion recordings" } ?: "Motion recordings")
        body.addView(button(if (selected == null) "Back to Garrizo Home" else "All stations") { if (selected == null) finish() else { selected = null; library() } })
        body.addView(button("Refresh") { library() })
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(ScrollView(this).apply { addView(list) }, LinearLayout.LayoutParams(-1, 0, 1f))
        notice.text = "Loading from stations…"
        job = lifecycleScope.launch {
            val stations = engine.peers.value.filter { it.member.role == "STATION" && (selected == null || it.member.id == selected?.member?.id) }.sortedBy { it.member.name.lowercase() }
            // Sets the message and ends the coroutine in a single expression.
            if (stations.isEmpty()) return@launch run { notice.text = "No paired stations. Add a station in Garrizo Home Settings." }
            var shown = 0
            stations.forEach { peer ->
                ensureActive()
                // A failure for one station becomes a Retry button and the loop moves on to the
                // next station. Cancellation is rethrown so that the job stops.
                try {
                    // An index longer than 100 entries throws, so that station is shown as
                    // unavailable.
                    val recordings = engine.recordingIndex(peer); require(recordings.length() <= 100)
                    // The station's flag wins; the local preference is used only when the item has
                    // no "watched" field. For example, an item without that field and a stored
                    // true counts as read.
                    val unread = (0 until recordings.length()).count { val item = recordings.getJSONObject(it); !item.optBoolean("watched", watched.getBoolean("${peer.member.id}:${item.getString("id")}", false)) }
                    shown += recordings.length()
                    if (selected == null) list.addView(button("${peer.member.name} · $unread new · ${recordings.length()} videos") { selected = peer; library() })
                    else if (recordings.length() == 0) list.addView(text("No completed recordings"))
                    // The overview only needs the counts, so per-recording rows are built only for
                    // a selected station.
                    if (selected == null) return@forEach
                    for (i in 0 until recordings.length()) {
                        ensureActive(); val item = recordings.getJSONObject(i); val id = item.getString("id"); val local = "${peer.member.id}:$id"; val isWatched = item.optBoolean("watched", watched.getBoolean(local, false))
                        val row = LinearLayout(this@MotionViewerActivity).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(8), dp(8), dp(8), dp(14)) }
                        val image = ImageView(this@MotionViewerActivity).apply { scaleType = ImageView.ScaleType.FIT_CENTER; contentDescription = "Detection thumbnail" }
                        row.addView(image, LinearLayout.LayoutParams(-1, dp(150)))
                        val date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(item.getLong("created")))
                        // item.has("watched") becomes the shared argument, so only recordings
                        // whose station reports the flag get synced back.
                        row.addView(button("$date · ${if (isWatched) "Watched" else "New"} · Play") { play(peer, id, local, item.has("watched")) })
                        list.addView(row)
                        // A thumbnail failure only changes that row's description; the row and its
                        // Play button stay.
                        try {
                            val thumbnail = Crypto.un64(engine.recordingRequest("MOTION_THUMB", peer, id).getString("data"))
                            // Thumbnails larger than 512 KiB are rejected here and land in the
                            // catch below.
                            require(thumbnail.size <= 512 * 1024)
                            // Downscale so that neither side exceeds 640 pixels
                            val bitmap = withContext(Dispatchers.Default) {
                                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                                BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.size, bounds)
                                // inSampleSize doubles until both sides fit. For example,
                                // 1920x1080 tries 2 (960x540, still too big) and stops at 4
                                // (480x270).
                                val options = BitmapFactory.Options().apply { inSampleSize = 1; while (bounds.outWidth / inSampleSize > 640 || bounds.outHeight / inSampleSize > 640) inSampleSize *= 2 }
                                BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.size, options)
                            }
                            image.setImageBitmap(bitmap)
                        } catch (e: CancellationException) { throw e
                        } catch (_: Exception) { image.contentDescription = "Thumbnail unavailable; video may still play" }
                    }
                } catch (e: CancellationException) { throw e
                } catch (_: Exception) { list.addView(button("${peer.member.name} · unavailable · Retry") { library() }) }
            }
            // The count covers every recording of every listed station, both in the overview and
            // in the detail view.
            notice.text = "$shown videos available · Watched status is stored by stations for this device"
        }
    }
    private fun play(peer: Peer, id: String, local: String, shared: Boolean) {
        if (!canPlay()) { notice.text = "Finish the current call or intercom before playing a video."; return }
        job?.cancel(); stopPlayer(); playing = true; base("${peer.member.name} · Motion video")
        body.addView(button("Back to recordings") { job?.cancel(); stopPlayer(); library() })
        notice.text = "Connecting to ${peer.member.name}…"
        val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { isIndeterminate = true; max = 100 }
        body.addView(bar, LinearLayout.LayoutParams(-1, 24))
        // Each download gets a new random name, and clip is pointed at it so that older callbacks
        // and cleanup can tell the files apart.
        val file = File(media, "${UUID.randomUUID()}.mp4"); clip = file
        job = lifecycleScope.launch {
            try {
                // Progress arrives through runOnUiThread. The guard drops updates once a newer
                // clip has replaced this one, the player was left, or the activity was destroyed.
                val downloaded = engine.downloadRecording(peer, id, file) { done, total -> runOnUiThread {
                    if (clip == file && playing && !isDestroyed) {
                        val percent = RecordingDownloadProgress.percent(done, total); bar.isIndeterminate = false; bar.progress = percent
                        notice.text = if (done == total) "Download complete · preparing video…"
                        else "Downloading from ${peer.member.name} · $percent%"
                    }
                } }
                // If the job was cancelled during the download, this throws and the catch below
                // deletes the file.
                ensureActive()
                // Stored in fields so that updateAudio() and stopPlayer() can reach the current
                // player.
                val video = VideoView(this@MotionViewerActivity); player = video
                body.addView(video, LinearLayout.LayoutParams(-1, 0, 1f))
                val controller = MediaController(this@MotionViewerActivity); controls = controller
                controller.setAnchorView(video); video.setMediaController(controller)
                video.setOnPreparedListener {
                    bar.visibility = View.GONE; notice.text = "Video with audio · tap for playback controls"; updateAudio()
                    // Checked again because a call may have started during the download. The clip
                    // counts as watched only when playback actually starts.
                    if (canPlay()) {
                        video.start(); watched.edit().putBoolean(local, true).apply()
                        // Launched separately from job, so leaving the player does not cancel the
                        // sync; a failure only changes the message.
                        if (shared) lifecycleScope.launch { try { engine.markRecordingWatched(peer, id) } catch (e: CancellationException) { throw e } catch (_: Exception) { notice.text = "Watched status not yet synced. Refresh when the station reconnects." } }
                    }
                }
                // Returning true marks the error as handled, so VideoView shows no dialog of its
                // own.
                video.setOnErrorListener { _, _, _ -> bar.visibility = View.GONE; notice.text = "This recording could not be played. Return and refresh."; true }
                // show(0) keeps the controls visible until they are hidden.
                video.setOnCompletionListener { notice.text = "Recording finished"; controller.show(0) }
                video.setVideoPath(downloaded.absolutePath)
            } catch (e: CancellationException) { file.delete(); throw e
            } catch (_: Exception) { file.delete(); bar.visibility = View.GONE; notice.text = "Video unavailable. It may have expired or the station disconnected. Return and refresh." }
        }
    }
    /**
     * Every field is nulled after use, so repeated calls from back, onStop and onDestroy do
     * nothing more.
     */
    private fun stopPlayer() { controls?.hide(); controls = null; player?.stopPlayback(); player = null; clip?.delete(); clip = null }
    /**
     * onStop cancelled the job and removed the clip, so returning always rebuilds the list rather
     * than the player.
     */
    override fun onRestart() {
        super.onRestart()
        library()
    }
    override fun onPause() { player?.pause(); super.onPause() }
    /**
     * Cancelling here ends any download and deletes the partial or finished clip while the
     * activity is not visible.
     */
    override fun onStop() { job?.cancel(); stopPlayer(); super.onStop() }
    override fun onDestroy() { job?.cancel(); stopPlayer(); super.onDestroy() }
}
