/*
 * Releases the activity's tone on each true value collected and ignores false values.
 */
package home.garrizo

import kotlinx.coroutines.flow.FlowCollector

class ReleaseToneCollector(private val activity: RoomAwarenessActivity) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) { if (value) activity.releaseTone() }
}
