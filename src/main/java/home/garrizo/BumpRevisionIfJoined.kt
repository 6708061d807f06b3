package home.garrizo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State

/**
 * Adds one to the revision counter only while joined is true, and otherwise leaves it unchanged.
 */
internal fun bumpRevisionIfJoined(joined: State<Boolean>, revision: MutableIntState) {
    if (joined.value) revision.intValue = revision.intValue + 1
}
