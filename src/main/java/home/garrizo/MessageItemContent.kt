/*
 * Draws one message row of a lazy chat list. invoke casts items[index] to ChatRow, so the list
 * must hold only that type, and runs the item composable with the list's composer. That composable
 * caps each card at 340 dp wide. It builds the card body from ReceiptCardContent, which receives
 * the row, a per-row showDetails flag, the activity and the receipt-details state shared by all
 * rows. invoke first folds change flags for scope and index, then runs or skips the row.
 */
package home.garrizo

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.jvm.functions.Function3
import kotlin.jvm.functions.Function4

class MessageItemContent(
  private val items: List<Any>,
  private val activity: ChatActivity,
  private val receiptDetailsDelegate: MutableState<ChatRow?>,
): Function4<LazyItemScope, Int, Composer, Int, Unit> {
  /** A message card, aligned to the start when incoming and to the end when outgoing. */
  private val item: @Composable (ChatRow) -> Unit = { row ->
    val showDetails: MutableState<Boolean> = remember { mutableStateOf(false) }
    Column(
      // A long press shows the row's receipts, as the card menu's Receipts does.
      modifier = Modifier.fillMaxWidth().combinedClickable(onLongClick = { receiptDetailsDelegate.value = row }) {},
      horizontalAlignment = if (row.incoming) Alignment.Start else Alignment.End
    ) {
      // Because showDetails is remembered, the card body receives the same state object on every
      // recomposition of this row, and a row entering the composition anew starts with false.
      @Suppress("UNCHECKED_CAST")
      Card(
        modifier = Modifier.widthIn(max = 340.dp),
        colors = CardDefaults.cardColors(
          containerColor = if (row.incoming) {
            // Both colors are read from the current theme, so incoming and outgoing cards follow
            // theme changes.
            MaterialTheme.colorScheme.surfaceVariant
          } else {
            MaterialTheme.colorScheme.primaryContainer
          }
        ),
        content = ReceiptCardContent(
            row,
            showDetails,
            this@MessageItemContent.activity,
            receiptDetailsDelegate
          ) as @Composable ColumnScope.() -> Unit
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
    if (changed and 6 == 0) {
      dirty = dirty or if (composer.changed(scope)) 4 else 2
    }
    // As with scope, zero in these bits means index has no caller-supplied change state; 32 marks
    // changed, 16 same.
    if (changed and 48 == 0) {
      dirty = dirty or if (composer.changed(index)) 32 else 16
    }
    // Runs the body unless all inputs are flagged unchanged, or when recomposition is forced.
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
      (item as Function3<ChatRow, Composer, Int, Unit>)
        .invoke(items[index] as ChatRow, composer, 0)

      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // When skipped, the card and its remembered showDetails stay as last composed.
      composer.skipToGroupEnd()
    }
  }
}
