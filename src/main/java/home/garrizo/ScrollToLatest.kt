/*
 * Animates a lazy list to its newest row, as a suspend block that runs in a coroutine scope.
 */
package home.garrizo

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class ScrollToLatest(
    private val list: LazyListState,
    private val rows: MutableState<List<ChatRow>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // An empty list has a lastIndex of -1, so scrolling is skipped.
        if (rows.value.isNotEmpty()) list.animateScrollToItem(rows.value.lastIndex)
    }
}
