package home.garrizo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun CoroutineScope.launchVisionCancel(block: () -> Unit): Job =
    launch(Dispatchers.IO) { block() }
