/*
 * Carries a chat action name, with target and text defaulting to empty.
 */
package home.garrizo

data class ChatIntent(val action: String, val target: String = "", val text: String = "")
