/*
 * The update steps VoiceUpdates drives: the configured server, check, download (the ready update
 * handed back as a string), install of that string, and saving another server.
 */
package home.garrizo

interface UpdateBackend {
    val server: String

    suspend fun check(): UpdateInfo

    suspend fun download(info: UpdateInfo, progress: (Int) -> Unit): String

    suspend fun install(ready: String)

    fun save(server: String): String
}
