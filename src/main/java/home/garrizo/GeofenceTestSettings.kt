/*
 * Runs a foreground geofence test screen. It accepts fresh location fixes only while the screen is
 * visible, turns each fix into an offset from a saved home centre, and classifies that offset
 * against a four-corner boundary. After a confirmed inside-to-outside crossing it can ask the
 * engine to plan a departure. The centre, corner list and lock flag live in private shared
 * preferences and are loaded once into Compose state. The main composable owns every state holder
 * and passes the same objects to the diagram (drawing and corner dragging) and to the mark
 * controls (recording centre and corners), and any edit there clears the crossing tracker through
 * resetCrossing.
 */
package home.garrizo

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Paint
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.WindowManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.min
import kotlinx.coroutines.delay

/**
 * Local-only, foreground geofence testing panel. Keep this screen open while testing:
 * location updates stop whenever the app leaves the foreground. No background tracking.
 *
 * Four corners are marked in order (any orientation) around the house.
 */
@Composable
fun GeofenceTestSettings(engine: Engine) {
    // All state below lives only as long as the composition; only the centre, polygon and lock
    // flag persist, so crossing progress always starts over when the screen is recreated.
    val ctx = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val prefs = remember { ctx.getSharedPreferences("departure-fence", Context.MODE_PRIVATE) }

    // The centre is stored as "lat,lon". Any value that does not parse into exactly two numbers
    // becomes null, which keeps origin null and the departure switch disabled. For example,
    // "51.5,-0.1" becomes [51.5, -0.1].
    val centre = remember { mutableStateOf(prefs.getString("centre", null)?.split(',')?.mapNotNull { it.toDoubleOrNull() }?.takeIf { it.size == 2 }) }
    // The polygon is stored as "x,y;x,y;x,y;x,y". Unparseable pairs are dropped, and unless
    // exactly four remain, a default square with corners at ±15 around the centre is used.
    val polygon = remember {
        mutableStateOf(
            prefs.getString("polygon", null)?.split(';')?.mapNotNull {
                val c = it.split(',').mapNotNull(String::toDoubleOrNull)
                if (c.size == 2) c[0] to c[1] else null
            }?.takeIf { it.size == 4 } ?: listOf(-15.0 to -15.0, 15.0 to -15.0, 15.0 to 15.0, -15.0 to 15.0)
        )
    }
    // Without a stored flag, the lock defaults to true when a polygon was saved and false
    // otherwise.
    val locked = remember { mutableStateOf(prefs.getBoolean("locked", prefs.contains("polygon"))) }
    // Nothing sets running except the permission callback, the departure switch and the stop
    // paths; the listener effect below is keyed on it.
    val running = remember { mutableStateOf(false) }
    val sendSignals = remember { mutableStateOf(false) }
    // Set when departure signals were requested before location permission was granted.
    val pendingSend = remember { mutableStateOf(false) }
    val showSetup = remember { mutableStateOf(false) }
    val followPhone = remember { mutableStateOf(false) }
    // Holds the last accepted fix; null until one arrives after each start.
    val reading = remember { mutableStateOf<Location?>(null) }
    // readingAt is the arrival time in elapsedRealtime milliseconds. nowTick advances each second
    // while running, so their difference grows even when no new fix comes.
    val readingAt = remember { mutableLongStateOf(0L) }
    val nowTick = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    val status = remember { mutableStateOf("Test stopped") }
    val marking = remember { mutableStateOf(false) }
    val markedCorners = remember { mutableStateOf(emptyList<Pair<Double, Double>>()) }
    // Fix time (elapsed realtime nanos) of the last marked point, so one fix cannot be marked twice.
    val markedFixTime = remember { mutableLongStateOf(-1L) }

    // Crossing tracker: inside is set by an INSIDE result, outsideSince marks when OUTSIDE began
    // after that, and sent allows one departure per exit.
    val inside = remember { mutableStateOf(false) }
    val outsideSince = remember { mutableStateOf<Long?>(null) }
    val sent = remember { mutableStateOf(false) }

    // The grant result is ignored and fine location is checked directly, so coarse-only permission
    // leaves the test stopped.
    val perm = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { _ ->
        val precise = ctx.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (precise) {
            running.value = true
            // Signals come on only when the departure switch triggered this request; a plain Start
            // leaves them off.
            sendSignals.value = pendingSend.value
        } else {
            sendSignals.value = false
            status.value = "Precise location is needed for a house-sized boundary; test remains stopped"
        }
        // Cleared on both outcomes so a later Start is not taken as a departure request.
        pendingSend.value = false
    }

    // ON_STOP turns running off, which re-keys the listener effect and removes the updates, so
    // location never continues outside the foreground.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) { running.value = false; sendSignals.value = false }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Keep the foreground test screen awake only while testing. Listener opens only with Start.
    DisposableEffect(running.value) {
        // The engine flag mirrors running while this effect is active and is cleared again in
        // onDispose.
        engine.geofenceTesting.value = running.value
        val window = (ctx as? Activity)?.window
        // Records whether keep-screen-on was already set, so that disposal clears only a flag this
        // effect added.
        val wasHeld = window?.attributes?.let { it.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 } ?: false
        if (running.value) window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val lm = ctx.getSystemService(LocationManager::class.java)
        val listener = LocationListener { location ->
            // Ignore fixes without accuracy or older than 15 seconds.
            val ageNanos = SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos
            // Both times use the elapsedRealtime clock. A negative age is rejected as well as an
            // old one; a fix stamped 20 s ago is dropped.
            if (location.hasAccuracy() && ageNanos in 0..15_000_000_000L) {
                reading.value = location
                readingAt.value = SystemClock.elapsedRealtime()
                nowTick.value = readingAt.value
            }
        }
        if (running.value) {
            // Each start clears the tracker and the last fix, so a new run needs a fresh inside
            // fix before any exit can count.
            resetCrossing(inside, outsideSince, sent)
            reading.value = null
            // With both providers enabled, both feed the same listener every 2 s with no distance
            // filter, so reading holds whichever fix arrived last.
            val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).filter(lm::isProviderEnabled)
            // Setting running false here recomposes and re-runs this effect, disposing the
            // listener. A failure on any one provider also stops the whole test.
            if (providers.isEmpty()) { status.value = "Turn on Android Location to test"; running.value = false; sendSignals.value = false }
            else providers.forEach { provider -> runCatching { lm.requestLocationUpdates(provider, 2_000, 0f, listener, Looper.getMainLooper()) }
                .onFailure { status.value = "Location unavailable: ${it.javaClass.simpleName}"; running.value = false; sendSignals.value = false } }
        }
        // Runs whenever running changes or the screen leaves composition; removeUpdates is called
        // even when no request was made.
        onDispose {
            engine.geofenceTesting.value = false
            if (!wasHeld && window != null) window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            lm.removeUpdates(listener)
        }
    }

    LaunchedEffect(running.value) {
        // When running turns false, the effect key changes and this loop is cancelled, so nowTick
        // stops advancing.
        while (running.value) { nowTick.value = SystemClock.elapsedRealtime(); delay(1_000) }
    }

    // A fix counts only while running and if it arrived within the last 15 seconds.
    val readingReady = running.value && reading.value != null && nowTick.value - readingAt.value in 0..15_000
    // Offset of the current fix from the saved centre, from HouseCorners.offset; null without both
    // a fresh fix and a centre.
    val origin = if (readingReady && centre.value != null) {
        HouseCorners.offset(reading.value!!.latitude, reading.value!!.longitude, centre.value!![0], centre.value!![1])
    } else null
    // Without a fix the compass uses the saved centre coordinates, and altitude 0 when there is no
    // reading.
    val compass = rememberFenceCompass(reading.value?.latitude ?: centre.value?.get(0), reading.value?.longitude ?: centre.value?.get(1), reading.value?.altitude ?: 0.0)
    // Compass heading only rotates the diagram; without it the diagram stays north-up.
    val heading = rememberUpdatedState(if (followPhone.value && !showSetup.value) compass.heading ?: 0.0 else 0.0)

    val classification = if (origin != null) {
        // The fix accuracy is passed along with the offset; a null result is treated as UNCERTAIN,
        // just like a missing origin.
        FenceGeometry.classify(origin.first, origin.second, reading.value!!.accuracy.toDouble(), polygon.value) ?: "UNCERTAIN"
    } else "UNCERTAIN"

    // readingAt is a key, so this block re-runs on every accepted fix even when the classification
    // string is unchanged. The five-second check therefore advances only with fixes: OUTSIDE at 0
    // s starts the timer, fixes at 2 s and 4 s are too early, and the one at 6 s can send.
    LaunchedEffect(readingAt.value, classification, sendSignals.value, running.value, marking.value, locked.value) {
        // While stopped, marking or unlocked, nothing is evaluated and the tracker keeps its last
        // values.
        if (!running.value || marking.value || !locked.value) return@LaunchedEffect
        when (classification) {
            "INSIDE" -> {
                // A sent departure is cancelled only while signals are still on; reaching inside
                // always re-arms the tracker for the next exit.
                if (sent.value && sendSignals.value) {
                    engine.planDeparture(false)
                    engine.arming.audit("GEOFENCE_RETURN", "Back inside; cancel pending departure")
                }
                inside.value = true; outsideSince.value = null; sent.value = false
            }
            "OUTSIDE" -> {
                // OUTSIDE counts only after a confident inside fix, so a run that starts outside
                // never sends.
                if (inside.value) {
                    val since = outsideSince.value ?: SystemClock.elapsedRealtime().also { outsideSince.value = it }
                    // If lanAvailable is false, the timer keeps its start and sending happens on
                    // the first later fix where it is true, as long as no other classification
                    // came in between.
                    if (SystemClock.elapsedRealtime() - since >= 5_000 && sendSignals.value && !sent.value && engine.lanAvailable.value) {
                        // sent is set before the calls, so later OUTSIDE fixes skip this branch
                        // until an INSIDE fix resets it.
                        sent.value = true
                        engine.arming.audit("GEOFENCE_EXIT", "Confidently outside for five seconds")
                        engine.planDeparture(true, true)
                        status.value = "Departure attempted — check station acknowledgements above"
                    }
                }
            }
            else -> outsideSince.value = null
        }
    }

    Text("Local geofence test", fontSize = 20.sp)
    Text("Keep this screen open while testing. No background tracking. The diagram is north-up by default; open full-screen setup to mark corners with the diagram always visible. The blue dot and accuracy circle use live location; this is an offline diagram, not a street map.", fontSize = 13.sp)

    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // Stopping also turns signals off; starting always goes through the permission launcher,
        // whose callback sets running.
        OutlinedButton(onClick = {
            if (running.value) { running.value = false; sendSignals.value = false } else {
                perm.launch(arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION))
            }
        }) { Text(if (running.value) "Stop location test" else "Start location test") }
    }

    Text("Walk-around setup", fontSize = 18.sp)
    Text("Unlock, start location, then mark the middle of the house. Walk to four inside corners in order around the house (clockwise or anticlockwise). Pause at each corner and check the accuracy before marking. No need to face north.", fontSize = 13.sp)
    // Opening setup turns departure signals off; they stay off until the switch is used again.
    Button(onClick = { showSetup.value = true; sendSignals.value = false }) { Text("Set up house corners") }
    Text(if (centre.value == null) "Set home centre before testing crossings" else "Home centre saved locally")

    // Without a ready fix the classification shown is always UNCERTAIN.
    Text(classification + " · " + if (readingReady) "accuracy ±${reading.value!!.accuracy.toInt()} m" else "waiting for a fresh location")
    if (readingReady && reading.value!!.hasBearing()) Text("Travel direction: ${reading.value!!.bearing.toInt()}° (north = 0°)", fontSize = 13.sp)
    Text(status.value, fontSize = 13.sp)
    Text(compass.status + (compass.heading?.let { " · facing ${it.toInt()}° true" } ?: " · fixed north-up"), fontSize = 13.sp)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Switch(checked = followPhone.value, onCheckedChange = { followPhone.value = it })
        Text("Rotate diagram with phone (off during corner setup)")
    }
    Text("Hold the phone roughly flat. The boundary, position and direction labels turn together; rotating the phone does not change the saved fence.", fontSize = 13.sp)

    Row(verticalAlignment = Alignment.CenterVertically) {
        // Either direction resets the tracker and saves the current polygon with the flag, so
        // dragged edits are persisted here. The switch is disabled while marking.
        Switch(checked = locked.value, onCheckedChange = {
            locked.value = it; inside.value = false; outsideSince.value = null; sent.value = false
            savePolygon(prefs, polygon)
            prefs.edit().putBoolean("locked", it).apply()
        }, enabled = !marking.value)
        Text(if (locked.value) "Boundary locked" else "Boundary unlocked — drag corners to edit")
    }
    Text(if (locked.value) "Scroll freely over the diagram. Unlock to change the boundary or home centre." else "Lock the boundary after resizing to prevent accidental changes.", fontSize = 13.sp)

    // Both diagrams share these state objects, so a drag in either one redraws the other.
    GeofenceTestSettingsDiagram(origin, marking, markedCorners, polygon, heading, prefs, locked, inside, outsideSince, sent, reading, Modifier.fillMaxWidth().height(300.dp))

    Text("Crossing needs a confident inside fix, then five seconds confidently outside. Uncertainty overlapping the boundary cannot trigger departure.", fontSize = 13.sp)
    Row(verticalAlignment = Alignment.Top) {
        // Any change resets the tracker. Turning on while stopped starts location at once if fine
        // permission is held; otherwise it sets pendingSend and asks, and the callback turns
        // signals on. In every other case only the flag changes.
        Switch(checked = sendSignals.value, onCheckedChange = {
            inside.value = false; outsideSince.value = null; sent.value = false
            if (it && !running.value) {
                val precise = ctx.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                if (precise) { running.value = true; sendSignals.value = true; status.value = "Location starting — waiting for a confident inside position" }
                else { pendingSend.value = true; perm.launch(arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)) }
            } else sendSignals.value = it
        }, enabled = centre.value != null && locked.value && !marking.value)
        Text("Send real departure signals during test")
    }
    // Shows the first unmet condition, in the same order as the switch's enabled test, then the
    // running state.
    Text(
        if (centre.value == null) "Mark your home centre and four corners first."
        else if (marking.value) "Finish marking all four corners before enabling departure signals."
        else if (!locked.value) "Lock the boundary before enabling departure signals."
        else if (!running.value) "Switch on to start location monitoring and enable departure testing together."
        else if (sendSignals.value) "Departure test enabled · $classification · Waiting for a confident inside-to-outside crossing."
        else "Location running · Departure signals off.",
        fontSize = 13.sp
    )
    // Signals default to off because sendSignals starts false on every composition and is never
    // stored.
    Text("OFF by default. If enabled, a confirmed crossing starts a five-minute window on stations; disconnection during that window arms them. Remaining connected expires the window. Returning confidently inside cancels the plan. Check each station's receipt. If Wi-Fi disappears first, nothing is armed by this test. Leaving this screen stops location updates.", fontSize = 13.sp)

    if (showSetup.value) {
        // A full-screen dialog; usePlatformDefaultWidth false lets the Surface fill the width.
        Dialog(onDismissRequest = { showSetup.value = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(Modifier.fillMaxSize()) {
                Column(Modifier.fillMaxSize().padding(12.dp)) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("House corner setup · North up", Modifier.weight(1f), fontSize = 18.sp)
                        TextButton(onClick = { showSetup.value = false }) { Text("Done") }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedButton(onClick = { if (running.value) { running.value = false; sendSignals.value = false }
                            else perm.launch(arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)) }) { Text(if (running.value) "Stop location" else "Start location") }
                        // Unlocking persists false at once. There is no lock control here: locking
                        // happens after the fourth corner or through the main switch.
                        TextButton(onClick = { locked.value = false; prefs.edit().putBoolean("locked", false).apply(); resetCrossing(inside, outsideSince, sent) }, enabled = !marking.value) { Text(if (locked.value) "Unlock boundary" else "Unlocked") }
                    }
                    Text(
                        if (readingReady) "Accuracy ±${reading.value!!.accuracy.toInt()} m · ${reading.value!!.provider}" else "Waiting for a fresh location",
                        fontSize = 14.sp
                    )
                    // weight(1f) gives the diagram the space the controls leave, with at least 180
                    // dp.
                    GeofenceTestSettingsDiagram(origin, marking, markedCorners, polygon, heading, prefs, locked, inside, outsideSince, sent, reading, Modifier.fillMaxWidth().weight(1f).heightIn(min = 180.dp))
                    Text(status.value, fontSize = 14.sp)
                    GeofenceTestSettingsMarkControls(readingReady, prefs, origin, engine, locked, reading, centre, polygon, markedFixTime, markedCorners, marking, sendSignals, inside, outsideSince, sent, status)
                    Text("Centre first, then corners 1–4 around the house. Orange numbers are saved marks; blue is your current position. Location stops when the app is hidden.", fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * Draws either the saved polygon or, while marking, the marks so far. Everything is scaled to fit
 * and rotated by heading, with origin 0,0 at the canvas centre. Only when unlocked and not marking
 * can a drag move the nearest corner.
 */
@Composable
private fun GeofenceTestSettingsDiagram(origin: Pair<Double, Double>?, marking: androidx.compose.runtime.MutableState<Boolean>, markedCorners: androidx.compose.runtime.MutableState<List<Pair<Double, Double>>>, polygon: androidx.compose.runtime.MutableState<List<Pair<Double, Double>>>, heading: State<Double>, prefs: android.content.SharedPreferences, locked: androidx.compose.runtime.MutableState<Boolean>, inside: androidx.compose.runtime.MutableState<Boolean>, outsideSince: androidx.compose.runtime.MutableState<Long?>, sent: androidx.compose.runtime.MutableState<Boolean>, reading: androidx.compose.runtime.MutableState<Location?>, modifier: Modifier) {
    // While marking, the live origin is appended so the scale also fits the current position.
    val corners = if (marking.value) markedCorners.value + listOfNotNull(origin) else polygon.value
    // scale is the half-width shown, in diagram units: 1.5 × the largest coordinate magnitude, and
    // at least 10. For the default ±15 square it is 22.5, so a 600 px canvas gives s = 600 / 45 ≈
    // 13.3 px per unit.
    val scale = maxOf(10.0, corners.maxOfOrNull { maxOf(abs(it.first), abs(it.second)) }?.times(1.5) ?: 10.0)
    val text = MaterialTheme.colorScheme.onSurface.toArgb()
    Box(modifier) {
        // The keys restart the gesture detector when lock, marking or scale change; while locked
        // or marking no drag handler is installed.
        Canvas(Modifier.fillMaxSize().padding(24.dp).pointerInput(locked.value, marking.value, scale) {
            if (locked.value || marking.value) return@pointerInput
            // Index of the grabbed corner for this gesture; -1 means none.
            var dragging = -1
            detectDragGestures(
                onDragStart = { tap ->
                    val s = min(size.width, size.height) / (2 * scale)
                    // Grab the corner nearest to the touch point.
                    dragging = polygon.value.indices.minByOrNull { i ->
                        val rotated = CompassProjection.screen(polygon.value[i].first, polygon.value[i].second, heading.value)
                        // There is no distance limit, so a touch anywhere grabs some corner.
                        hypot(tap.x - (size.width / 2 + rotated.first * s).toFloat(), tap.y - (size.height / 2 + rotated.second * s).toFloat())
                    } ?: -1
                },
                onDragEnd = { savePolygon(prefs, polygon); resetCrossing(inside, outsideSince, sent) },
                onDrag = { change, drag ->
                    change.consume()
                    if (dragging >= 0) {
                        val s = min(size.width, size.height) / (2 * scale)
                        val next = polygon.value.toMutableList()
                        val old = next[dragging]
                        // The pixel drag is divided by s and turned back through heading, so the
                        // corner follows the finger on a rotated diagram.
                        val delta = CompassProjection.world(drag.x / s, drag.y / s, heading.value)
                        // Each coordinate is clamped to ±100 units.
                        next[dragging] = (old.first + delta.first).coerceIn(-100.0, 100.0) to (old.second + delta.second).coerceIn(-100.0, 100.0)
                        // Accept the move only while every corner turns the same way (convex, non-degenerate).
                        val turns = next.indices.map { i ->
                            val a = next[i]
                            val b = next[(i + 1) % 4]
                            // Each value is the cross product of two consecutive edges. For the
                            // default square, (-15,-15), (15,-15), (15,15) gives 30 × 30 − 0 × 0 =
                            // 900. Three collinear corners give 0 and fail.
                            val c = next[(i + 2) % 4]
                            (b.first - a.first) * (c.second - b.second) - (b.second - a.second) * (c.first - b.first)
                        }
                        // A rejected move leaves polygon unchanged, and later drag deltas apply to
                        // the last accepted position.
                        if (turns.all { it > 1.0 } || turns.all { it < -1.0 }) polygon.value = next
                    }
                },
            )
        }) {
            // Uses the same s as the gesture code, so touches line up with the drawn corners.
            val s = min(size.width, size.height) / (2 * scale).toFloat()
            fun screen(point: Pair<Double, Double>): Offset {
                val rotated = CompassProjection.screen(point.first, point.second, heading.value)
                val x = size.width / 2 + rotated.first.toFloat() * s
                val y = size.height / 2 + rotated.second.toFloat() * s
                return Offset(x, y)
            }
            // The fence path is always built but drawn only outside marking.
            val fence = Path().apply { polygon.value.forEachIndexed { i, point -> val offset = screen(point); if (i == 0) moveTo(offset.x, offset.y) else lineTo(offset.x, offset.y) }; close() }
            if (!marking.value) {
                drawPath(fence, Color(0x4433BB66))
                polygon.value.forEach { point -> drawCircle(Color(0xFF33AA66), 9f, screen(point)) }
            }
            if (marking.value && markedCorners.value.size > 1) {
                // Orange segments join the marks in the order they were taken.
                for (i in 1 until markedCorners.value.size) drawLine(Color(0xFFFFAA33), screen(markedCorners.value[i - 1]), screen(markedCorners.value[i]), 3f)
            }
            val numberPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = text; textSize = 16.sp.toPx() }
            markedCorners.value.forEachIndexed { i, point ->
                val at = screen(point); drawCircle(Color(0xFFFFAA33), 9f, at); drawContext.canvas.nativeCanvas.drawText("${i + 1}", at.x + 12f, at.y - 12f, numberPaint)
            }
            // The gray dot is the home centre at 0,0.
            drawCircle(Color.Gray, 5f, screen(0.0 to 0.0))
            // The accuracy circle has radius accuracy × s; ±8 at 13.3 px per unit is about 107 px.
            origin?.let { point -> val offset = screen(point); drawCircle(Color(0x335599FF), reading.value!!.accuracy * s, offset); drawCircle(Color(0xFF5599FF), 8f, offset) }
            val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = text; textSize = 13.sp.toPx(); textAlign = Paint.Align.CENTER }
            // Labels sit on a circle 30 dp inside the smaller edge, clamped at 0. They turn with
            // heading, and the ascent/descent term centres each label vertically on its point.
            val radius = maxOf(min(size.width, size.height) / 2 - 30.dp.toPx(), 0f)
            listOf("North" to (0.0 to 1.0), "East" to (1.0 to 0.0), "South" to (0.0 to -1.0), "West" to (-1.0 to 0.0)).forEach { (name, direction) ->
                val labelPoint = CompassProjection.screen(direction.first, direction.second, heading.value)
                drawContext.canvas.nativeCanvas.drawText(name, size.width / 2 + labelPoint.first.toFloat() * radius, size.height / 2 + labelPoint.second.toFloat() * radius - (labelPaint.ascent() + labelPaint.descent()) / 2, labelPaint)
            }
        }
    }
}

/**
 * Centre first, then four corners. Each mark needs an unlocked boundary and a fresh fix with
 * accuracy of 20 or less.
 */
@Composable
private fun GeofenceTestSettingsMarkControls(readingReady: Boolean, prefs: SharedPreferences, origin: Pair<Double, Double>?, engine: Engine, locked: MutableState<Boolean>, reading: MutableState<Location?>, centre: MutableState<List<Double>?>, polygon: MutableState<List<Pair<Double, Double>>>, markedFixTime: MutableLongState, markedCorners: MutableState<List<Pair<Double, Double>>>, marking: MutableState<Boolean>, sendSignals: MutableState<Boolean>, inside: MutableState<Boolean>, outsideSince: MutableState<Long?>, sent: MutableState<Boolean>, status: MutableState<String>) {
    // The centre needs no origin, because origin itself depends on a saved centre.
    val canMarkCentre = !locked.value && readingReady && reading.value!!.accuracy <= 20f
    // Marking the centre drops the saved polygon, unlocks, restores the default square and starts
    // marking. It stores the fix time in markedFixTime, so that same fix cannot become the first corner.
    OutlinedButton(onClick = {
        centre.value = listOf(reading.value!!.latitude, reading.value!!.longitude)
        prefs.edit().putString("centre", centre.value!!.joinToString(",")).remove("polygon").putBoolean("locked", false).apply()
        polygon.value = listOf(-15.0 to -15.0, 15.0 to -15.0, 15.0 to 15.0, -15.0 to 15.0)
        markedFixTime.value = reading.value!!.elapsedRealtimeNanos
        markedCorners.value = emptyList()
        marking.value = true
        sendSignals.value = false
        resetCrossing(inside, outsideSince, sent)
        status.value = "Centre marked. Walk to your first inside corner."
    }, enabled = canMarkCentre) { Text("Mark home centre here") }
    if (marking.value) {
        Text("${markedCorners.value.size} of 4 corners marked · Walk around the perimeter in order", fontSize = 14.sp)
        // A corner needs an unlocked boundary, a fresh accurate fix not used for an earlier mark.
        val canMarkCorner = !locked.value && readingReady && origin != null && reading.value!!.accuracy <= 20f &&
            markedCorners.value.size < 4 && reading.value!!.elapsedRealtimeNanos != markedFixTime.value
        OutlinedButton(onClick = mark@{
            // Uses the origin computed in this composition, which comes from the same fix that
            // markedFixTime is compared with.
            val next = markedCorners.value + origin!!
            // A mark within 2 units of any earlier mark is refused before the shape is checked.
            if (markedCorners.value.any { hypot(it.first - origin.first, it.second - origin.second) < 2.0 }) {
                status.value = "Position is within 2 m of an earlier corner. Wait for the blue dot to move before marking."
                return@mark
            }
            // The shape is checked only at the fourth mark. A failure keeps three marks and the
            // stored fix time, so a new fix is needed to try again.
            if (next.size == 4 && !HouseCorners.valid(next)) {
                status.value = "Corners cross, are too close together, or do not surround the centre. Undo and re-mark, or restart at the centre."
            } else {
                markedFixTime.value = reading.value!!.elapsedRealtimeNanos
                markedCorners.value = next
                resetCrossing(inside, outsideSince, sent)
                engine.arming.audit("GEOFENCE_MARK", "Corner ${markedCorners.value.size} marked; accuracy ${reading.value!!.accuracy.toInt()} m")
                // The fourth mark becomes the polygon, which is saved and locked; this ends
                // marking and re-enables the departure switch.
                if (markedCorners.value.size == 4) {
                    polygon.value = markedCorners.value
                    savePolygon(prefs, polygon)
                    marking.value = false
                    locked.value = true
                    prefs.edit().putBoolean("locked", true).apply()
                    status.value = "Four corners saved and boundary locked. Start inside to test a crossing."
                } else {
                    status.value = "Corner ${markedCorners.value.size} marked. Walk to the next corner."
                }
            }
        }, enabled = canMarkCorner) { Text("${markedCorners.value.size + 2} · Mark corner ${markedCorners.value.size + 1} here") }
        // Undo does not reset markedFixTime, so the fix used by the removed mark cannot be used again; a
        // new fix is needed.
        TextButton(onClick = {
            markedCorners.value = markedCorners.value.dropLast(1)
            status.value = "Last corner removed"
        }, enabled = markedCorners.value.isNotEmpty()) { Text("Undo last corner") }
        // Cancelling keeps the new centre and the default square unlocked; nothing is saved for
        // the polygon until the boundary is locked.
        TextButton(onClick = {
            marking.value = false
            markedCorners.value = emptyList()
            status.value = "Corner marking cancelled; adjust the diagram before locking"
        }) { Text("Cancel marking") }
    }
}

/**
 * Writes the "x,y;…" format that the loader parses back; apply writes asynchronously.
 */
private fun savePolygon(prefs: android.content.SharedPreferences, polygon: androidx.compose.runtime.MutableState<List<Pair<Double, Double>>>) {
    prefs.edit().putString("polygon", polygon.value.joinToString(";") { "${it.first},${it.second}" }).apply()
}
/**
 * Clears all three tracker fields, so the next departure needs a new inside fix followed by five
 * seconds outside.
 */
private fun resetCrossing(inside: androidx.compose.runtime.MutableState<Boolean>, outsideSince: androidx.compose.runtime.MutableState<Long?>, sent: androidx.compose.runtime.MutableState<Boolean>) { inside.value = false; outsideSince.value = null; sent.value = false }
