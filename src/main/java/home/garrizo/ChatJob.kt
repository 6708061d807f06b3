/*
 * Identifies a chat job by id, with its endpoint, kind and attempt count.
 */
package home.garrizo

data class ChatJob(val id: String, val endpoint: String, val kind: String, val attempts: Int)
