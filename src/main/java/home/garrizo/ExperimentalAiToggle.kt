/*
 * A function object that forwards a Boolean toggle to the engine's experimental AI setting.
 */
package home.garrizo

internal class ExperimentalAiToggle(
    private val engine: Engine,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        engine.setExperimentalAi(enabled)
    }
}
