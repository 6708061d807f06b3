/*
 * A function object that passes recognized text to the command runtime for execution.
 */
package home.garrizo

private class SpeakCommandExecutor(
    private val runtime: CommandRuntime,
) : (String) -> Unit {
    override fun invoke(text: String) = runtime.executeRecognized(text)
}
