/*
 * Adapts an update manager to the update backend, logging each check and passing the downloaded
 * location between steps as a string.
 */
package home.garrizo

import android.net.Uri
import java.net.URISyntaxException

class EngineUpdateBackend(private val manager: UpdateManager, private val engine: Engine) : UpdateBackend {
    override val server: String get() = manager.serverUrl

    override suspend fun check(): UpdateInfo {
        // Throws IllegalStateException when the distribution disables updates, before the check is
        // logged or sent.
        check(Distribution.updates) { "Use your app store for updates" }
        engine.diagnostics.event("UPDATE CHECK", manager.serverUrl + "version.json")
        return manager.check()
    }

    /**
     * The result is stored as a string that install later parses back into a Uri.
     */
    override suspend fun download(info: UpdateInfo, progress: (Int) -> Unit) = manager.download(info, progress).toString()

    override suspend fun install(ready: String) { manager.install(Uri.parse(ready)) }

    @Throws(URISyntaxException::class)
    override fun save(server: String) = manager.saveServer(server)
}
