/*
 * Builds a remote-driven TV interface entirely in code: a setup screen for joining a home by
 * invitation code, a home dashboard of device statuses, a camera viewer launcher, a recordings
 * browser and a video player. Each screen method calls base, which replaces the whole content
 * view, and records where the user is in page, selected and playing. The back callback and voice
 * results navigate by reading those fields. While the activity is started, a monitor coroutine
 * polls every half second to refresh the dashboard, redraw the call panel, show pairing
 * confirmations and switch to the dashboard once pairing finishes. Network work runs in
 * lifecycleScope jobs held in homeJob, refreshJob and playJob, which screen changes and onStop
 * cancel.
 */
package home.garrizo

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.speech.RecognizerIntent
import android.text.InputFilter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.ScrollView
import android.widget.TextView
import android.widget.VideoView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Remote-friendly home dashboard and recording player for TVs. */
class TvActivity : ComponentActivity() {
    /**
     * Read from the application object on every access; all peers, pairing, calls and station
     * requests in this activity go through it.
     */
    internal val engine get() = (application as GarrizoApp).engine
    /**
     * Maps "stationId:recordingId" to true once a recording has started playing here; used only
     * when a station's index entry carries no watched flag of its own.
     */
    private val watched by lazy { getSharedPreferences("tv-recordings", MODE_PRIVATE) }
    private val dashboardPrefs by lazy { getSharedPreferences("tv-dashboard", MODE_PRIVATE) }
    private lateinit var body: LinearLayout
    private lateinit var list: LinearLayout
    /**
     * Non-null only while the dashboard is built; refreshHome compares it by identity to tell
     * whether its rows are still on screen.
     */
    private var homeRows: LinearLayout? = null
    /**
     * Null means the recordings page lists stations; a peer means it lists that station's
     * recordings.
     */
    private var selected: Peer? = null
    /**
     * Holds the last pairing request shown, compared by identity so each request opens exactly one
     * dialog.
     */
    private var request: PairRequest? = null
    private var approval: AlertDialog? = null
    private var playback: File? = null
    private var player: VideoView? = null
    private var monitor: Job? = null
    private var refreshJob: Job? = null
    private var homeJob: Job? = null
    private var playJob: Job? = null
    private var paired = false
    /**
     * Wall-clock milliseconds before which the monitor loop will not start another dashboard
     * refresh.
     */
    internal var nextHomeRefresh = 0L
    /**
     * Holds "home", "cameras" or "recordings"; during setup it keeps its initial "home", but
     * refreshHome then stops at the null homeRows check.
     */
    private var page = "home"
    private var playing = false
    internal lateinit var notice: TextView
    private var callPanel: LinearLayout? = null
    /**
     * Signature of the last call state drawn into callPanel; renderCall redraws only when it
     * changes.
     */
    private var callKey = ""
    /**
     * Registered as a property initializer so it exists before the activity starts, as the
     * Activity Result API requires.
     */
    private val voice = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Keeps only the first recognition result, and only when the recognizer returned OK with
        // non-blank text.
        val heard = it.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.takeIf { spoken ->
            it.resultCode == RESULT_OK && spoken.isNotBlank()
        }
        if (heard != null) {
            // Matches the first station whose name appears anywhere in the phrase, ignoring case,
            // so "show kitchen" selects a station named "Kitchen".
            val station = engine.peers.value.firstOrNull {
                it.member.role == "STATION" && heard.contains(it.member.name, true)
            }
            when {
                station != null -> { selected = station; library() }
                heard.contains("back", true) || heard.contains("devices", true) -> { selected = null; library() }
                heard.contains("home", true) -> home()
                heard.contains("refresh", true) -> if (page == "home") refreshHome() else if (page == "recordings") refresh()
            }
            if (::notice.isInitialized) notice.text = "Heard: $heard"
        } else if (::notice.isInitialized) notice.text = "No speech received. Try the microphone button again."
    }

    /**
     * Created on each access, so callers can write or list files in it without checking that it
     * exists.
     */
    private val mediaDir: File get() = File(cacheDir, "tv-playback").apply { mkdirs() }
    /**
     * Converts density-independent pixels to pixels, truncating; at a density of 2.0, dp(36) gives
     * 72.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun text(value: String, size: Float = 20f) = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(Color.WHITE)
        setPadding(dp(8), dp(6), dp(8), dp(6))
    }

    private fun button(value: String, action: () -> Unit) = Button(this).apply {
        text = value
        isAllCaps = false
        setOnClickListener { action() }
    }

    /**
     * Builds a fresh vertical root with the title and an empty call panel as its first two
     * children, so an active call always sits under the title on every screen.
     */
    private fun base(title: String) {
        body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(36), dp(20), dp(36), dp(20))
            setBackgroundColor(Color.rgb(16, 28, 27))
            addView(text(title, 30f))
        }
        LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also { panel ->
            callPanel = panel
            body.addView(panel)
        }
        // Clearing the signature makes the next renderCall draw into the new panel even if the
        // call has not changed.
        callKey = ""
        setContentView(body)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Volume keys then adjust media volume even when nothing is playing.
        volumeControlStream = android.media.AudioManager.STREAM_MUSIC
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back unwinds one level: player to recordings, one station's recordings to the
                // station list, any other page to the dashboard; on the dashboard the callback
                // disables itself and re-dispatches so the default back behaviour runs.
                when {
                    playing -> { playJob?.cancel(); stopPlayer(); playing = false; library() }
                    selected != null -> { selected = null; library() }
                    page != "home" -> home()
                    else -> { isEnabled = false; onBackPressedDispatcher.onBackPressed() }
                }
            }
        })
        // Delete any leftover playback files.
        mediaDir.listFiles()?.forEach { it.delete() }
        // Paired requires both a non-blank root in the store and a completed profile; otherwise
        // the setup screen is shown.
        paired = engine.store.root.isNotBlank() && !engine.store.needsProfile
        if (paired) home() else setup()
    }

    override fun onStart() {
        super.onStart()
        // Started on every onStart, matching the jobs that onStop cancels.
        engine.start()
        // One polling loop per started period; onStop cancels it and the next onStart launches a
        // new one.
        monitor = lifecycleScope.launch {
            while (isActive && !isFinishing) {
                // Only the dashboard auto-refreshes; refreshHome pushes nextHomeRefresh 15 seconds
                // ahead, so with 500 ms polling a new refresh begins within about half a second of
                // that deadline.
                if (page == "home" && System.currentTimeMillis() >= nextHomeRefresh) refreshHome()
                renderCall()
                // The dialog's buttons and its cancel path complete the request's answer with true
                // or false.
                engine.pairing.value?.let { pair ->
                    if (pair !== request) {
                        request = pair
                        approval = AlertDialog.Builder(this@TvActivity)
                            .setTitle("Confirm home pairing")
                            .setMessage("Check that ${pair.code} matches the code on your existing device. Approve on both devices.")
                            .setPositiveButton("Codes match") { _, _ -> pair.answer.complete(true) }
                            .setNegativeButton("Cancel") { _, _ -> pair.answer.complete(false) }
                            .create().also {
                                // Dismissing with Back or outside the dialog counts as refusing
                                // the pairing.
                                it.setOnCancelListener { pair.answer.complete(false) }
                                it.show()
                            }
                    }
                }
                // Detects pairing finishing while setup is shown; a TV saves its own profile as a
                // station named "TV" before the dashboard is built.
                if (!paired && engine.store.root.isNotBlank()) {
                    if (engine.store.needsProfile) engine.saveProfile("TV", "STATION")
                    paired = true
                    (application as GarrizoApp).refreshHomeAvailability()
                    home()
                }
                // While unpaired, the setup notice mirrors the engine status every half second.
                if (!paired && ::notice.isInitialized) notice.text = engine.status.value
                // Suspends between passes, so cancelling the monitor takes effect here.
                delay(500)
            }
        }
    }

    override fun onStop() {
        // Cancels all background work and releases the player and downloaded files whenever the
        // activity leaves the screen.
        monitor?.cancel()
        homeJob?.cancel()
        refreshJob?.cancel()
        playJob?.cancel()
        stopPlayer()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // onStop already released the player, so a return while playing rebuilds the recordings
        // page instead of leaving an empty player screen; a page whose load onStop cancelled loads
        // again.
        if (paired && playing) { playing = false; library() }
        else if (page == "recordings" && refreshJob?.isCancelled == true) refresh()
        else if (page == "home" && homeJob?.isCancelled == true) refreshHome()
    }

    private fun listen() {
        // Free-form language model with a prompt listing the commands the result handler
        // understands.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_PROMPT, "Say a device name, Refresh, or Back to devices")
        // A TV without a speech recognizer only gets a notice.
        try { voice.launch(intent) } catch (_: ActivityNotFoundException) {
            notice.text = "No speech input is installed on this TV."
        }
    }

    private fun setup() {
        base("Garrizo Home TV")
        body.addView(text("Join your home to view motion recordings directly from stations. No computer or AI required."))
        body.addView(text("On the device that created your home, open Settings → Add Device. Enter its six-digit invitation code here, then confirm matching secure codes on both screens.", 20f))
        // Numeric input capped at six characters by the filter.
        val codeField = EditText(this).apply {
            hint = "Six-digit invitation code"
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            filters = arrayOf(InputFilter.LengthFilter(6))
            setTextColor(Color.WHITE)
        }
        body.addView(codeField)
        // Sends the code as typed; pairing progress arrives later through the monitor loop's
        // pairing dialog and status text.
        body.addView(button("Join home") { engine.joinByCode(codeField.text.toString()) })
        notice = text(engine.status.value).also { body.addView(it) }
        codeField.requestFocus()
    }

    /**
     * Resets navigation state and stops any playback or recordings refresh before rebuilding the
     * dashboard.
     */
    private fun home() {
        page = "home"
        selected = null
        playing = false
        refreshJob?.cancel()
        homeJob?.cancel()
        playJob?.cancel()
        stopPlayer()
        base("Garrizo Home · ${engine.store.homeName}")
        body.addView(text("Your home at a glance · Use the remote arrows and OK", 16f))
        val actions = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Each tile takes an equal share of the row's width at a fixed 64 dp height.
        fun tile(label: String, action: () -> Unit) =
            actions.addView(button(label, action), LinearLayout.LayoutParams(0, dp(64), 1f))
        tile("Motion recordings") { library() }
        tile("Cameras") { cameras() }
        tile("Arm / Disarm") { armingMenu() }
        tile("Talk") { listen() }
        body.addView(actions)
        notice = text("Finding your stations…", 16f).also { body.addView(it) }
        val rows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        homeRows = rows
        body.addView(
            ScrollView(this).apply { addView(rows) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
        )
        body.addView(button("Refresh home status") { refreshHome() })
        // Focuses the first tile so remote arrow keys have a starting point.
        actions.getChildAt(0).requestFocus()
        refreshHome()
    }

    private fun refreshHome() {
        // Skips the call when the dashboard is not shown or a refresh is still running, so the
        // button, the monitor and home() never run two at once.
        if (page != "home" || homeJob?.isActive == true) return
        // The deadline is moved before the rows check, so an early return still waits 15 seconds
        // before trying again.
        nextHomeRefresh = System.currentTimeMillis() + 15_000
        // Captures the row container so the results can be checked against the one shown when they
        // arrive.
        val rows = homeRows ?: return
        homeJob = lifecycleScope.launch {
            // Peers are read once and sorted by name, giving the rows a stable order.
            val peers = engine.peers.value.sortedBy { it.member.name }
            data class HomeRow(val peer: Peer, val status: String)
            val rendered = mutableListOf<HomeRow>()
            var newVideos = 0
            var armed = 0
            var unknown = 0
            for (peer in peers) {
                ensureActive()
                // Offline and non-station peers are not queried; only online stations get status
                // and video requests.
                if (!peer.online(System.currentTimeMillis())) {
                    rendered += HomeRow(peer, "Offline · status unavailable")
                    continue
                }
                if (peer.member.role != "STATION") {
                    rendered += HomeRow(peer, "Online · Personal phone")
                    continue
                }
                // Starts from a fallback so a failed status request still leaves a readable row.
                var status = "Online · Arming status unavailable"
                try {
                    val state = engine.stationStatus(peer)
                    status = when {
                        state.getBoolean("recording") -> "Recording · Armed"
                        state.getBoolean("armed") -> "Armed"
                        else -> "Disarmed"
                    }
                    // Counts armed stations, including ones that are also recording, for the
                    // summary line.
                    if (state.getBoolean("armed")) armed++
                    if (!state.getBoolean("ready")) status += " · Arming not ready"
                } catch (error: CancellationException) { throw error } catch (_: Exception) {
                    unknown++
                    status += " · Station update may be required"
                }
                try {
                    val videos = engine.recordingIndex(peer)
                    // An index longer than 100 entries throws here and is shown as "Videos
                    // unavailable" like any other failure.
                    require(videos.length() <= 100)
                    var fresh = 0
                    for (index in 0 until videos.length()) {
                        val item = videos.getJSONObject(index)
                        val key = "${peer.member.id}:${videos.getJSONObject(index).getString("id")}"
                        // A watched flag from the station takes precedence; the local preference
                        // only fills in when the entry has none.
                        if (!item.optBoolean("watched", watched.getBoolean(key, false))) fresh++
                    }
                    newVideos += fresh
                    status += " · $fresh new / ${videos.length()} videos"
                } catch (error: CancellationException) { throw error } catch (_: Exception) {
                    status += " · Videos unavailable"
                }
                rendered += HomeRow(peer, status)
            }
            // Drops the results if the user left the dashboard or it was rebuilt while requests
            // were running.
            if (page != "home" || homeRows !== rows) return@launch
            val order = rendered.map { it.peer.member.id }
            // Rows are updated in place only when the same peers appear in the same order, which
            // keeps the remote's focus on the same button; any change rebuilds the list.
            val reuse = rows.tag == order && rows.childCount == rendered.size
            if (!reuse) rows.removeAllViews()
            rendered.forEachIndexed { index, item ->
                val label = "${item.peer.member.name} — ${item.status}"
                if (reuse) (rows.getChildAt(index) as Button).text = label
                else rows.addView(button(label) { stationMenu(item.peer) })
            }
            rows.tag = order
            // The empty message adds a child while the tag is an empty list, so the next non-empty
            // result sees a count mismatch and rebuilds.
            if (rendered.isEmpty()) rows.addView(text("No paired devices found. Keep your devices on the same home Wi-Fi.", 18f))
            // Example: two stations with 3 and 0 unwatched videos, one armed and one not answering
            // gives "3 new videos · 1 stations confirmed armed · 1 arming statuses unknown" plus
            // the time.
            notice.text = "$newVideos new videos · $armed stations confirmed armed" +
                (if (unknown > 0) " · $unknown arming statuses unknown" else "") +
                " · Updated ${DateFormat.getTimeInstance(DateFormat.SHORT).format(Date())}"
        }
    }

    private fun stationMenu(peer: Peer) {
        // Non-station peers only offer a chime; stations also offer recordings and arming.
        val station = peer.member.role == "STATION"
        val options = if (station) arrayOf("View recordings", "Arm this station", "Disarm this station", "Chime")
            else arrayOf("Chime")
        AlertDialog.Builder(this)
            .setTitle(peer.member.name)
            .setItems(options) { _, index -> when (options[index]) {
                "View recordings" -> { selected = peer; library() }
                "Arm this station" -> confirmArming(true, peer.member.id, peer.member.name)
                "Disarm this station" -> confirmArming(false, peer.member.id, peer.member.name)
                "Chime" -> { engine.chime(peer); notice.text = "Sending chime to ${peer.member.name}" }
            } }
            .show()
    }

    /**
     * Index 0 arms and index 1 disarms, with "all" as the target.
     */
    private fun armingMenu() {
        AlertDialog.Builder(this).setTitle("Home arming")
            .setItems(arrayOf("Arm all stations", "Disarm all stations")) { _, index ->
                confirmArming(index == 0, "all", "all stations")
            }.show()
    }

    private fun confirmArming(arm: Boolean, target: String, name: String) {
        // Every arm or disarm request passes through this confirmation before any command is sent.
        AlertDialog.Builder(this).setTitle("${if (arm) "Arm" else "Disarm"} $name?")
            .setMessage(if (arm)
                "Enabled stations will monitor motion and record video with audio. Their intercom is unavailable while armed. Stations must already have arming enabled on their own device."
            else "Stop motion monitoring and restore station intercom.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton(if (arm) "Arm" else "Disarm") { _, _ ->
                notice.text = "Sending command…"
                // Sent in lifecycleScope without a stored job, so leaving the screen does not
                // cancel it.
                lifecycleScope.launch { confirmArmingNotice(arm, target) }
            }.show()
    }

    private fun cameras() {
        page = "cameras"
        homeJob?.cancel()
        homeRows = null
        base("Cameras")
        body.addView(button("Home dashboard") { home() })
        body.addView(text("Open a compatible camera viewer in your TV browser. The existing ANNKE viewer runs on the computer; station recordings work without it.", 18f))
        body.addView(text("The desktop-only address 127.0.0.1 cannot be opened from a TV. Use a viewer address reachable on your home network. The older ANNKE recorder portal requires a plugin and is not compatible with this TV.", 16f))
        val input = EditText(this).apply {
            setTextColor(Color.WHITE)
            setSingleLine()
            hint = "Camera viewer URL"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_URI
            // Prefills the last saved address so the user can reopen it with one press.
            setText(dashboardPrefs.getString("camera-url", ""))
        }
        body.addView(input)
        notice = text("").also { body.addView(it) }
        body.addView(button("Save and open viewer") {
            val value = input.text.toString().trim()
            val uri = Uri.parse(value)
            // Accepts only http or https with a non-blank host that is not a loopback name, and
            // rejects any URL carrying user credentials before the host.
            val secureEnough = uri.scheme in setOf("http", "https") && !uri.host.isNullOrBlank() &&
                uri.host !in setOf("127.0.0.1", "localhost") && uri.userInfo == null
            if (!secureEnough) {
                notice.text = "Enter an HTTP(S) viewer address reachable from this TV, without a password in the URL."
                return@button
            }
            // Saved only after it passes the check, before the browser is opened.
            dashboardPrefs.edit().putString("camera-url", value).apply()
            // A missing browser is reported in the notice rather than crashing the activity.
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)) }.onFailure {
                notice.text = "No web browser is installed on this TV. Motion recordings remain available from Home."
            }
        })
    }

    private fun library() {
        page = "recordings"
        homeJob?.cancel()
        homeRows = null
        playing = false
        // The title and layout depend on selected: a station list or one station's recordings.
        base((selected?.let { "${it.member.name} · Motion recordings" } ?: "Motion recordings · Devices"))
        body.addView(button("Home dashboard") { selected = null; home() })
        if (selected != null) body.addView(button("Back to devices") { selected = null; library() })
        body.addView(button("Microphone · Talk") { listen() })
        body.addView(text("${engine.store.homeName} · Direct from your stations · Select a recording to play video and audio", 16f))
        body.addView(button("Call settings · Companion phone / TV popup") {
            // Only personal phones are offered as call companions; the last option is always the
            // overlay permission entry.
            val companions = engine.peers.value.filter { it.member.role == "PERSONAL" }
            val options = companions.map { "Use ${it.member.name} microphone" } + "Allow TV popup over other apps"
            AlertDialog.Builder(this).setTitle("TV calls")
                .setItems(options.toTypedArray()) { _, choice ->
                    if (choice < companions.size) {
                        // Choosing a companion stores that phone's member id with the engine's
                        // call handling.
                        engine.tvCalls.companionId = companions[choice].member.id
                        notice.text = "Companion: ${companions[choice].member.name}. Allow remote answering on that phone during its first call."
                    } else {
                        runCatching {
                            // Opens this package's overlay permission screen; if the TV lacks it,
                            // the notice gives the manual settings path.
                            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
                        }.onFailure { notice.text = "Open TV Settings → Apps → Special access → Display over other apps → Garrizo Home." }
                    }
                }.show()
        })
        val refreshButton = button("Refresh recordings") { refresh() }
        body.addView(refreshButton)
        notice = text("Loading stations…", 18f).also { body.addView(it) }
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(ScrollView(this).apply { addView(list) }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f,
        ))
        refreshButton.requestFocus()
        // Loading starts at once; the list fills as each station answers.
        refresh()
    }

    private fun refresh() {
        // Cancelling the previous job before clearing the list stops two loads from adding rows to
        // it.
        refreshJob?.cancel()
        list.removeAllViews()
        notice.text = "Checking station recordings…"
        refreshJob = lifecycleScope.launch {
            // Only stations with a usable host and port are asked; with a selection, only that
            // station.
            val stations = engine.peers.value.filter {
                it.member.role == "STATION" && it.host.isNotBlank() && it.port > 0 &&
                    (selected == null || selected?.member?.id == it.member.id)
            }
            if (stations.isEmpty()) {
                notice.text = "No stations found yet. Keep your stations on the same home network, then Refresh."
                return@launch
            }
            var total = 0
            for (station in stations) {
                ensureActive()
                // In single-station mode each station's block begins with its name as a header.
                if (selected != null) list.addView(text(station.member.name, 25f))
                try {
                    val videos = engine.recordingIndex(station)
                    require(videos.length() <= 100)
                    // In station-list mode one summary button per station is shown, and total adds
                    // up all their videos.
                    if (selected == null) {
                        var unwatched = 0
                        for (index in 0 until videos.length()) {
                            val item = videos.getJSONObject(index)
                            val key = "${station.member.id}:${item.getString("id")}"
                            if (!item.optBoolean("watched", watched.getBoolean(key, false))) unwatched++
                        }
                        list.addView(button("${station.member.name} · $unwatched new · ${videos.length()} videos") {
                            selected = station
                            library()
                        })
                        total += videos.length()
                        continue
                    }
                    // A station with an empty index still shows a line, so the page is not blank.
                    if (videos.length() == 0) list.addView(text("No completed recordings", 16f))
                    for (index in 0 until videos.length()) {
                        val item = videos.getJSONObject(index)
                        val id = item.getString("id")
                        val start = item.getLong("created")
                        val key = "${station.member.id}:$id"
                        val videoRow = LinearLayout(this@TvActivity).apply {
                            orientation = LinearLayout.HORIZONTAL
                            isFocusable = true
                            isClickable = true
                            setPadding(dp(12), dp(10), dp(12), dp(10))
                            setBackgroundColor(Color.rgb(27, 43, 41))
                        }
                        val image = ImageView(this@TvActivity).apply { scaleType = ImageView.ScaleType.FIT_CENTER; contentDescription = "Detection thumbnail" }
                        videoRow.addView(image, LinearLayout.LayoutParams(dp(180), dp(110)))
                        val date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(start))
                        // Remembers whether the station's entry carries its own watched flag, so
                        // playback can also report watching back to that station.
                        val stationTracksWatched = item.has("watched")
                        // Uses the same precedence as the counts: the station's flag first, then
                        // the local preference.
                        val watchedLabel = text("$date\n${if (item.optBoolean("watched", watched.getBoolean(key, false))) "Watched" else "New"} · Play video with audio", 19f)
                        videoRow.addView(watchedLabel, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                        // Rows are plain layouts, so focus is shown by switching the background
                        // colour.
                        videoRow.setOnFocusChangeListener { _, focused -> videoRow.setBackgroundColor(if (focused) Color.rgb(62, 105, 84) else Color.rgb(27, 43, 41)) }
                        videoRow.setOnClickListener { play(station, id, key, stationTracksWatched) }
                        list.addView(
                            videoRow,
                            LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                            ).apply { bottomMargin = dp(10) },
                        )
                        total++
                        try {
                            // Thumbnails load one at a time after each row is added, so rows
                            // appear before their images.
                            val thumb = engine.recordingRequest("MOTION_THUMB", station, id)
                            val bytes = Crypto.un64(thumb.getString("data"))
                            // Payloads over 512 KiB are treated as a failed thumbnail.
                            require(bytes.size <= 512 * 1024)
                            // Decoding runs on the Default dispatcher; the bitmap is set back on
                            // the main thread.
                            image.setImageBitmap(withContext(Dispatchers.Default) { decodeRefreshBitmap(bytes) })
                        } catch (error: CancellationException) { throw error } catch (_: Exception) {
                            // Playback still works without a thumbnail.
                            image.contentDescription = "Thumbnail unavailable"
                        }
                    }
                } catch (error: CancellationException) { throw error } catch (_: Exception) {
                    list.addView(text("${station.member.name} · Unavailable. Refresh when it is connected.", 16f))
                }
            }
            // Reached only when every station was tried without cancellation; total counts either
            // all videos or the rows shown.
            notice.text = "$total recordings available · Watched status is stored by stations for this device"
        }
    }

    private fun renderCall() {
        val conversation = engine.conversations.state.value
        // Joins conversation id, state, warning and TV call message; with no conversation each
        // part reads "null", so the panel is cleared once when a call ends.
        val key = "${conversation?.conversationId}:${conversation?.state}:${conversation?.warning}:${engine.tvCalls.message.value}"
        if (key == callKey) return
        callKey = key
        // Without a panel, the new signature is still stored, so nothing is drawn until base
        // resets it.
        val panel = callPanel ?: return
        panel.removeAllViews()
        val call = conversation ?: return
        // Any running video is paused while a call is shown.
        player?.pause()
        panel.addView(text("${call.remoteName} · TV call", 24f))
        panel.addView(text(engine.tvCalls.message.value, 16f))
        if (call.state == "INCOMING") {
            panel.addView(button("Answer · Phone microphone / TV speakers") { engine.tvCalls.answerTv(true) })
            panel.addView(button("Decline") { engine.tvCalls.answerTv(false) })
        } else panel.addView(button("End call") { engine.tvCalls.end() })
        if (call.warning.isNotBlank()) panel.addView(text(call.warning, 16f))
        // Children 0 and 1 are texts, so index 2 is Answer for an incoming call and End call
        // otherwise.
        panel.getChildAt(2)?.requestFocus()
    }

    private fun stopPlayer() {
        // Releases the player, then deletes the tracked file and anything else left in the
        // playback folder.
        player?.stopPlayback()
        player = null
        playback?.delete()
        playback = null
        // Clearing the whole folder also removes partial downloads that were never assigned to
        // playback.
        mediaDir.listFiles()?.forEach { it.delete() }
    }

    private fun play(station: Peer, id: String, key: String, markRemote: Boolean) {
        refreshJob?.cancel()
        // Set before the download so the back handler and onResume treat this screen as the
        // player.
        playing = true
        base("${station.member.name} recording")
        body.addView(button("Back to recordings") { playJob?.cancel(); stopPlayer(); playing = false; library() })
        notice = text("Retrieving video directly from ${station.member.name}…").also { body.addView(it) }
        playJob = lifecycleScope.launch {
            try {
                // Each download overwrites current.mp4, so at most one recording is kept on disk
                // at a time.
                val output = engine.downloadRecording(station, id, File(mediaDir, "current.mp4"))
                playback = output
                val videoPlayer = VideoView(this@TvActivity).also { player = it }
                body.addView(videoPlayer, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f,
                ))
                val controller = MediaController(this@TvActivity).apply { setAnchorView(videoPlayer) }
                videoPlayer.setMediaController(controller)
                // The recording counts as watched only once the player has prepared it, not when
                // the download finishes.
                videoPlayer.setOnPreparedListener {
                    notice.text = "${station.member.name} · Remote centre: pause/play · Back: recordings"
                    videoPlayer.requestFocus()
                    videoPlayer.start()
                    watched.edit().putBoolean(key, true).apply()
                    // Only stations whose index entries carry a watched flag are told; that
                    // request is not tied to playJob.
                    if (markRemote) lifecycleScope.launch { markWatchedNotice(station, id) }
                }
                videoPlayer.setOnCompletionListener {
                    notice.text = "Recording finished. Press Back to return to recordings."
                    controller.show(0)
                }
                // Returning true marks the error handled, so the notice text replaces the player's
                // own error dialog.
                videoPlayer.setOnErrorListener { _, _, _ ->
                    notice.text = "This TV cannot play the recording format, or the video is unavailable."
                    true
                }
                // Preparation starts here, and the listeners above handle its outcome.
                videoPlayer.setVideoPath(output.absolutePath)
            } catch (error: CancellationException) { throw error } catch (_: Exception) {
                notice.text = "Could not retrieve recording. It may have expired or the station is offline. Press Back and Refresh."
            }
        }
    }
}
