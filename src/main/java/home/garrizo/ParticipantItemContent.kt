/*
 * Draws one row of a lazy participant list. invoke casts items[index] to HouseholdModel.Named, so
 * the list must hold only that type, and hands it to the item composable. That composable takes
 * the id from a Person or Station destination. Unless the id equals this device's participant id,
 * it shows an outlined button whose click action and label share that id, and the label also reads
 * the shared counts state.
 */
package home.garrizo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import kotlin.jvm.functions.Function3
import kotlin.jvm.functions.Function4

class ParticipantItemContent(
  private val items: List<Any>,
  private val activity: ChatActivity,
  private val countsDelegate: State<Map<String, Int>>,
): Function4<LazyItemScope, Int, Composer, Int, Unit> {
  /** A full-width button for every destination except this device's own participant. */
  private val item: @Composable (HouseholdModel.Named) -> Unit = { named ->
    val targetId = when (val destination = named.destination) {
      is Destination.Person -> destination.id
      is Destination.Station -> destination.id
      else -> ""
    }
    if (targetId != activity.engine.store.self.participantId) {
      // remember keyed on activity and targetId reuses one click action across recompositions and
      // builds a new one only when either key changes.
      @Suppress("UNCHECKED_CAST")
      OutlinedButton(
        onClick = remember(activity, targetId) { ParticipantClickAction(activity, targetId) },
        modifier = Modifier.fillMaxWidth(),
        content = ParticipantButtonLabel(
            named,
            targetId,
            countsDelegate
          ) as @Composable RowScope.() -> Unit
      )
    }
  }

  override operator fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
    var dirty = changed
    // Zero in these bits means the caller passed no change state for scope, so the composer
    // compares it and records 4 for changed or 2 for same.
    if (changed and 6 == 0) {
      dirty = dirty or if (composer.changed(scope)) 4 else 2
    }
    if (changed and 48 == 0) {
      dirty = dirty or if (composer.changed(index)) 32 else 16
    }
    // The row body runs unless every tracked input is reported unchanged, or when the composer
    // forces it.
    if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(
          802480018,
          dirty,
          -1,
          "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
        )
      }

      // Runs the composable item body with the lazy list's composer.
      @Suppress("UNCHECKED_CAST")
      (item as Function3<HouseholdModel.Named, Composer, Int, Unit>)
        .invoke(items[index] as HouseholdModel.Named, composer, 0)

      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // Skipping keeps the row exactly as last composed.
      composer.skipToGroupEnd()
    }
  }
}
