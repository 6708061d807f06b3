/*
 * Turns proximity-sensor readings into wave commands, listening only while resumed, while the
 * stored enabled flag is on and while eligible agrees. Every change to these conditions goes
 * through refresh, which unregisters, resets the gesture and registers again. Readings are reduced
 * to near or far and passed to WaveGesture, which calls the constructor's event and activate
 * callbacks. status reports the sensor or a registration failure.
 */
package home.garrizo

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import kotlin.math.min
import kotlinx.coroutines.flow.MutableStateFlow

class WaveCommand(
    context: Context,
    private val eligible: () -> Boolean,
    event: (String) -> Unit,
    activate: () -> Boolean,
) :
    SensorEventListener {
    private val preferences = context.getSharedPreferences("wave-command", Context.MODE_PRIVATE)
    private val manager = context.getSystemService(SensorManager::class.java)
    /**
     * A sensor with a non-finite or zero maximum range counts as absent, which keeps the near
     * threshold below positive.
     */
    private val sensor = manager?.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        ?.takeIf { it.maximumRange.isFinite() && it.maximumRange > 0f }
    val status = MutableStateFlow(
        if (sensor == null) "Unavailable: no usable proximity sensor"
        else "Sensor: ${sensor.name} • ${sensor.vendor}. Active only while Garrizo is visible.",
    )
    private val gesture = WaveGesture(event, activate)
    private var resumed = false
    private var registered = false

    val available: Boolean get() = sensor != null
    var enabled: Boolean
        get() = preferences.getBoolean("enabled", false)
        set(value) {
            preferences.edit().putBoolean("enabled", value).apply()
            refresh()
        }

    fun resume() {
        resumed = true
        refresh()
    }

    fun pause() {
        resumed = false
        refresh()
    }

    private fun refresh() {
        if (registered) manager?.unregisterListener(this)
        registered = false
        // Clearing the gesture stops a near from before a pause pairing with a far after it.
        gesture.reset()
        // An early return leaves status at its previous message.
        if (!resumed || !enabled || !eligible() || sensor == null) return
        // An exception thrown while registering counts as a failed registration.
        registered = runCatching {
            manager?.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL) == true
        }.getOrDefault(false)
        status.value = if (registered)
            "Sensor: ${sensor.name} • ${sensor.vendor}. Wave listening while Garrizo is visible."
        else "Unavailable: proximity sensor registration failed"
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Readings that arrive after unregistering, or while not eligible, are ignored.
        if (!registered || !eligible()) return
        val value = event.values.firstOrNull()?.takeIf(Float::isFinite) ?: return
        // Near means below the smaller of 5 and the range: with a range of 8, 3 is near and 6 is
        // far; with a range of 1, 0 is near. sensor is non-null here because registration needs
        // it.
        gesture.sample(value < min(5f, sensor!!.maximumRange), SystemClock.elapsedRealtime())
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
