/*
 * Handles one user utterance by running a supplied or locally interpreted action. Otherwise it
 * asks which action is meant, tries local routing, or falls back to vision questions. Failures
 * become short replies, while cancellation still propagates.
 */
package home.garrizo

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal class AssistantRouter(
    private val direct: AssistantAction?,
    private val assistant: HouseholdAssistant,
    private val text: String,
) {
    suspend fun route(scope: CoroutineScope) {
        try {
            val action = direct ?: assistant.engine.localHub.interpret(
                text,
                assistant.names(),
                assistant.context.recent(),
            )
            // Checked after interpretation, so a cancelled scope never performs the action.
            scope.ensureActive()
            if (action.action != "NONE") {
                // Only interpreted actions are validated against the original text; a supplied
                // direct action skips this.
                if (direct == null) assistant.validateProposal(text, action)
                assistant.perform(action)
                return
            }
            when {
                NaturalCommands.mightAct(text) -> assistant.reply(
                    "Which Garrizo action would you like—call, announcement, chat, reminder or appointment?",
                )
                // A true result means the hub handled the text; false falls through to vision
                // questions.
                assistant.engine.localHub.route(text) -> {}
                else -> assistant.engine.visionQuestions.ask(text)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            assistant.reply(
                e.message?.take(180)
                    ?: "I couldn't complete that request. Existing direct commands still work.",
            )
        }
    }
}
