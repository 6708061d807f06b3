/*
 * Loads chat history rows for the activity's current conversation from the engine's database,
 * capped by a shared limit.
 */
package home.garrizo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class HistoryLoader(
    private val activity: ChatActivity,
    private val limit: MutableState<Int>,
) : suspend (CoroutineScope) -> List<ChatRow> {
    /**
     * The limit is read on every call, so a changed value applies to the next load.
     */
    override suspend fun invoke(scope: CoroutineScope): List<ChatRow> =
        activity.engine.chat.db.history(activity.engine.store.root, activity.conversation, limit.value)
}
