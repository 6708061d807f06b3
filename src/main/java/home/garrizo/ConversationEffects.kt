/*
 * Reports whether an effect is on, counting any install failure as off.
 */
package home.garrizo

object ConversationEffects {
    fun enable(supported: Boolean, install: () -> Boolean): Boolean =
        supported && install.runCatching { invoke() }.getOrDefault(false)
}
