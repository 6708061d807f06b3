/*
 * Turns rotation-vector sensor readings into a true-north heading for Compose, published as a
 * FenceCompass state value whose status text explains why no bearing is shown. A DisposableEffect
 * keyed on the lifecycle builds one listener and reusable matrix buffers. It registers the
 * listener on resume and unregisters it on pause or disposal. Each event is remapped to the screen
 * rotation, turned into an azimuth and corrected by magnetic declination for the latest
 * coordinates, which are read through rememberUpdatedState so a location change never re-registers
 * the sensor.
 */
package home.garrizo

import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
fun rememberFenceCompass(latitude: Double?, longitude: Double?, altitude: Double = 0.0): FenceCompass {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The long-lived listener reads these holders on every event, so it sees the newest
    // coordinates without the effect restarting.
    val latestLatitude = rememberUpdatedState(latitude)
    val latestLongitude = rememberUpdatedState(longitude)
    val latestAltitude = rememberUpdatedState(altitude)
    // One state survives recompositions and holds a default FenceCompass until start or the first
    // event replaces it.
    val state = remember { mutableStateOf(FenceCompass()) }

    // Keyed only on lifecycle, so a new lifecycle owner disposes the old observer and listener
    // before new ones are built.
    DisposableEffect(lifecycle) {
        val sensorManager = context.getSystemService(SensorManager::class.java)
        // Falls back to the geomagnetic rotation vector when there is no standard rotation vector
        // sensor; null means neither exists.
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
            ?: sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR)
        // These arrays are allocated once per effect and overwritten on every event, so no arrays
        // are allocated per reading.
        val rotation = FloatArray(9)
        val remapped = FloatArray(9)
        val orientation = FloatArray(3)
        // Guards against registering twice when start runs both from setup and from ON_RESUME.
        var listening = false
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // An unreliable reading replaces any earlier bearing with a status-only value, so
                // no stale heading stays on screen.
                if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
                    state.value = FenceCompass(status = "Compass unreliable — move away from metal and calibrate")
                    return
                }
                val lat = latestLatitude.value
                val lng = latestLongitude.value
                // Declination needs a position, so no bearing is published until both coordinates
                // are known.
                if (lat == null || lng == null) {
                    state.value = FenceCompass(status = "Set home centre or start location for true-north correction")
                    return
                }
                SensorManager.getRotationMatrixFromVector(rotation, event.values)
                // Only an Activity context yields a display; otherwise the rotation is null and
                // the natural-orientation mapping below is used.
                val display = (context as? android.app.Activity)?.windowManager?.defaultDisplay
                // Remap the device axes to match the current screen rotation
                val axes = when (display?.rotation) {
                    android.view.Surface.ROTATION_90 -> SensorManager.AXIS_Y to SensorManager.AXIS_MINUS_X
                    android.view.Surface.ROTATION_180 -> SensorManager.AXIS_MINUS_X to SensorManager.AXIS_MINUS_Y
                    android.view.Surface.ROTATION_270 -> SensorManager.AXIS_MINUS_Y to SensorManager.AXIS_X
                    else -> SensorManager.AXIS_X to SensorManager.AXIS_Y
                }
                SensorManager.remapCoordinateSystem(rotation, axes.first, axes.second, remapped)
                // orientation[0] is the azimuth in radians, measured from magnetic north.
                SensorManager.getOrientation(remapped, orientation)
                // Declination is positive east, so adding it turns a magnetic heading into a true
                // one: an azimuth of 350° with +15° declination gives 365°, which is then passed
                // to normalize.
                val declination = GeomagneticField(
                    lat.toFloat(),
                    lng.toFloat(),
                    latestAltitude.value.toFloat(),
                    System.currentTimeMillis()
                ).declination
                val heading = CompassProjection.normalize(
                    Math.toDegrees(orientation[0].toDouble()) + declination
                )
                state.value = FenceCompass(
                    heading = heading,
                    status = if (event.accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW) "True-north compass — low accuracy; calibrate away from metal" else "True-north compass active"
                )
            }

            // Only the unreliable case is reported here; low accuracy shows up in the next
            // onSensorChanged status.
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
                if (accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
                    state.value = FenceCompass(status = "Compass unreliable — move away from metal and calibrate")
                }
            }
        }
        // The Boolean result of registerListener becomes the listening flag, so a failed
        // registration is retried on the next resume.
        fun start() {
            if (sensor == null) {
                state.value = FenceCompass(status = "Compass sensor unavailable — fixed north-up diagram")
            } else if (!listening) {
                listening = sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
                if (!listening) {
                    state.value = FenceCompass(status = "Compass unavailable — fixed north-up diagram")
                }
            }
        }
        // Clearing listening lets the next resume register again, and the state loses any bearing
        // in favour of a paused status.
        fun stop() {
            sensorManager.unregisterListener(listener)
            listening = false
            state.value = FenceCompass(status = "Compass paused")
        }
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> start()
                Lifecycle.Event.ON_PAUSE -> stop()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        // If the observer has already received ON_RESUME, the listening flag turns this second
        // start into a no-op.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) start()
        // The observer is removed before stop, so a late ON_RESUME cannot re-register the listener
        // after cleanup.
        onDispose {
            lifecycle.removeObserver(observer)
            stop()
        }
    }
    return state.value
}
