/*
 * Turns audio snapshots into one boolean that is true while capture or playback is active.
 */
package home.garrizo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CaptureActiveFlow(private val flow: Flow<AudioSnapshot>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) { flow.collect { collector.emit(it.capture || it.playback) } }
}
