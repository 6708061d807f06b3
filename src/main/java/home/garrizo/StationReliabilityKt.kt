/*
 * Returns 0 if already healthy, the stage that restored health, -1 once allowed refuses a stage,
 * or 4 after all three stages fail.
 */
@file:JvmName("StationReliabilityKt")

package home.garrizo

// Applies local recovery actions in sequence and waits for observed health.
suspend fun stationRecoveryLadder(
    healthy: () -> Boolean,
    allowed: () -> Boolean,
    act: suspend (Int) -> Unit,
    wait: suspend () -> Unit,
): Int {
    if (healthy()) return 0
    for (stage in 1..3) {
        if (!allowed()) return -1
        act(stage)
        wait()
        if (healthy()) return stage
    }
    return 4
}
