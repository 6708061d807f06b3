/*
 * Manages on-device AI model files and the JSON state that tracks them: a catalogue, a verified
 * record per model keyed by SHA-256, download job records, and a selection file holding active,
 * pending and previous hashes. install checks a file against a catalogue and writes its verified
 * record, and every later lookup goes through verified. A model switch runs select, then
 * beginLoad, then either healthPassed, which commits it, or rollback, which rejects it.
 * recoverInterrupted rolls back when the load marker outlives the process. All state writes go
 * through atomic, so a reader sees either the old content or the new content of a file.
 */
package home.garrizo

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.StatFs
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

object LocalModels {
    /**
     * Volatile, so status text written on a worker thread is visible to readers on other threads;
     * holds the last message set by verifyExisting, download or updateCatalogue.
     */
    @Volatile var progress = ""
    /**
     * Both directories are created on every call; JSON state lives in internal storage, and model
     * files live in app-specific external storage.
     */
    @JvmStatic fun aiDir(c: Context) = File(c.applicationContext.filesDir, "local-ai").apply { mkdirs() }
    @JvmStatic fun modelDir(c: Context) = File(c.applicationContext.getExternalFilesDir(null), "ai-models").apply { mkdirs() }
    /**
     * A missing file yields an empty object, so callers' optString defaults apply; malformed
     * content throws JSONException.
     */
    fun json(file: File) = if (file.isFile) JSONObject(file.readText(Charsets.UTF_8)) else JSONObject()
    // Writes to a temporary file first, then renames it over the target
    @Synchronized fun atomic(file: File, value: JSONObject) = File(file.path + ".tmp").let { it.writeText(value.toString(), Charsets.UTF_8); check(it.renameTo(file)) { "Cannot commit local AI state" } }
    /**
     * A downloaded catalogue.json takes precedence, and the bundled asset is read only when that
     * file does not exist.
     */
    fun envelope(c: Context): String = File(aiDir(c), "catalogue.json").takeIf(File::isFile)?.readText(Charsets.UTF_8)
        ?: c.assets.open("local-ai-catalogue.json").bufferedReader().use { it.readText() }

    fun catalogue(c: Context) = LocalCatalogue.verify(envelope(c))
    fun models(c: Context) = LocalCatalogue.entries(catalogue(c))
    /**
     * Rebuilds the model from the catalogue saved in its own verified record rather than the
     * current one, so a model stays usable after the catalogue is replaced; throws if the hash is
     * not 64 lowercase hex, a record field is missing, no entry matches both hash and id, or the
     * file length differs from the expected byte count.
     */
    fun verified(c: Context, sha: String): LocalModel {
        require(sha.matches(Regex("[a-f0-9]{64}")))
        val record = json(File(aiDir(c), "verified-$sha.json"))
        return LocalCatalogue.entries(LocalCatalogue.verify(record.getString("catalogue")))
            .first { it.sha256 == sha && it.id == record.getString("id") }
            .also { require(File(modelDir(c), it.filename).length() == it.bytes) { "Installed model missing or incomplete" } }
    }
    /**
     * Any exception from verified counts as not installed.
     */
    fun installed(c: Context, model: LocalModel) = runCatching { verified(c, model.sha256) }.isSuccess
    fun allModels(c: Context): List<LocalModel> {
        val catalogue = models(c)
        // Adds models verified under earlier catalogues that the current one no longer lists;
        // distinctBy keeps the first occurrence, so the current catalogue's entry wins when a hash
        // appears in both.
        val extra = aiDir(c).listFiles().orEmpty()
            .filter { it.name.startsWith("verified-") && it.name.endsWith(".json") }
            .mapNotNull { file -> runCatching { verified(c, file.name.removePrefix("verified-").removeSuffix(".json")) }.getOrNull() }
        return (catalogue + extra).distinctBy { it.sha256 }
    }
    /**
     * Sums every file in the model directory, including .part downloads.
     */
    fun storage(c: Context) = modelDir(c).listFiles().orEmpty().sumOf { it.length() }

    /**
     * Returns the reason the device cannot run the model, or null when it can.
     */
    fun compatible(c: Context, model: LocalModel): String? {
        if (Build.VERSION.SDK_INT < 29 || Build.SUPPORTED_64_BIT_ABIS.none { it == "arm64-v8a" })
            return "AI hosting requires Android 10+ and ARM64"
        // "asimddp" is the ARM dot-product CPU feature flag
        if (runCatching { File("/proc/cpuinfo").readText() }.getOrDefault("").contains("asimddp").not())
            return "This CPU lacks the dot-product instructions required by the installed backend"
        val memory = ActivityManager.MemoryInfo()
        c.getSystemService(ActivityManager::class.java).getMemoryInfo(memory)
        // Allows 5% slack, so a model with ramBytes of 8 GiB passes with totalMem of at least
        // about 7.6 GiB; the message uses integer division, so 6.5 GiB would show as 6.
        if (memory.totalMem < model.ramBytes * 95L / 100L)
            return "Model requires about ${model.ramBytes / 1073741824} GB device RAM"
        return null
    }

    /**
     * The catalogue text is stored in the verified record, which lets verified re-check the model
     * later without the current catalogue.
     */
    fun install(c: Context, m: LocalModel, file: File, sourceCatalogue: String = envelope(c)) {
        Edition.require(Capability.MODEL_MANAGEMENT)
        // Uses LocalModel's equals against each entry, so all fields must match, not only the
        // hash.
        require(LocalCatalogue.entries(LocalCatalogue.verify(sourceCatalogue)).any { it == m }) { "Model not in approved catalogue" }
        LocalCatalogue.verifyArtifact(file, m)
        val destination = File(modelDir(c), m.filename)
        // When the file already sits at its destination, as in verifyExisting, no rename happens.
        if (file.canonicalPath != destination.canonicalPath)
            check(file.renameTo(destination)) { "Cannot install model" }
        // Written last, so a model counts as installed only after the checks pass and the file is
        // in place.
        atomic(File(aiDir(c), "verified-${m.sha256}.json"), JSONObject().put("id", m.id).put("catalogue", sourceCatalogue))
    }

    /**
     * Installs model files found in the model directory without a verified record; an install
     * failure throws and ends the loop early.
     */
    fun verifyExisting(c: Context): Int {
        var verified = 0
        models(c).forEach { m ->
            val file = File(modelDir(c), m.filename)
            if (file.isFile && !installed(c, m)) {
                progress = "Verifying ${m.name}"
                install(c, m, file)
                verified++
            }
        }
        progress = "Verified $verified copied model(s)"
        return verified
    }

    @JvmStatic @Throws(JSONException::class) fun runtime(c: Context): JSONObject {
        Edition.require(Capability.AI_HOSTING)
        val selection = json(File(aiDir(c), "selection.json"))
        // A pending hash takes precedence over the active one, so the host loads the candidate
        // during a switch.
        val model = verified(c, selection.optString("pending", selection.optString("active")))
        compatible(c, model)?.let { throw IllegalStateException(it) }
        return JSONObject().put("id", model.id).put("file", model.filename).put("sha256", model.sha256)
    }

    fun select(c: Context, sha: String) {
        Edition.require(Capability.MODEL_MANAGEMENT)
        val model = verified(c, sha)
        compatible(c, model)?.let { throw IllegalStateException(it) }
        val selectionFile = File(aiDir(c), "selection.json")
        val current = json(selectionFile)
        // Blocks staging a different candidate while the host is enabled and another is pending;
        // re-selecting the same pending hash is allowed.
        require(!(LocalAiHost.enabled(c) && current.has("pending") &&
            current.optString("pending") != sha)) {
            "A model change is already in progress"
        }
        atomic(selectionFile, ModelSelection.stage(current, sha))
    }

    @JvmStatic @Throws(JSONException::class) fun beginLoad(c: Context) {
        val selection = json(File(aiDir(c), "selection.json"))
        if (selection.has("pending"))
            // The marker names the loading candidate; if the process dies before healthPassed or
            // rollback deletes it, recoverInterrupted finds it.
            atomic(File(aiDir(c), "load-in-progress.json"), JSONObject().put("sha256", selection.getString("pending")))
    }

    @JvmStatic @Throws(JSONException::class) fun healthPassed(c: Context, expectedSha: String) {
        val selectionFile = File(aiDir(c), "selection.json")
        val selection = json(selectionFile)
        if (selection.has("pending")) {
            // Catches a select that staged another candidate between beginLoad and this health
            // check.
            require(selection.getString("pending") == expectedSha) { "Model selection changed during loading" }
            atomic(selectionFile, ModelSelection.commit(selection))
        }
        File(aiDir(c), "load-in-progress.json").delete()
    }

    @JvmStatic fun rollback(c: Context, reason: String): Boolean {
        val selectionFile = File(aiDir(c), "selection.json")
        val selection = json(selectionFile)
        val hadPending = selection.has("pending")
        atomic(selectionFile, ModelSelection.reject(selection, reason))
        File(aiDir(c), "load-in-progress.json").delete()
        // Uses the selection read before the rejection, so the result is true only when a
        // candidate was pending and an earlier active model exists to fall back to.
        return hadPending && selection.optString("active").isNotEmpty()
    }

    @JvmStatic fun recoverInterrupted(c: Context) {
        if (File(aiDir(c), "load-in-progress.json").exists())
            rollback(c, "Candidate model process interrupted; previous model retained")
    }

    fun delete(c: Context, model: LocalModel) {
        // Refuses while a download record exists or the hash is active, pending or previous, so
        // rollback targets keep their files.
        require(!File(aiDir(c), "download-${model.sha256}.json").exists()) { "Download is still active" }
        val selection = json(File(aiDir(c), "selection.json"))
        require(model.sha256 !in listOf(selection.optString("active"), selection.optString("pending"),
            selection.optString("previous"))) { "Active and rollback models are protected" }
        File(modelDir(c), model.filename).delete()
        File(aiDir(c), "verified-${model.sha256}.json").delete()
    }

    fun jobs(c: Context) = aiDir(c).listFiles().orEmpty()
        .filter { it.name.startsWith("download-") && it.name.endsWith(".json") }
        .mapNotNull { file -> runCatching {
            val record = json(file)
            LocalCatalogue.entries(LocalCatalogue.verify(record.getString("catalogue")))
                .first { it.sha256 == record.getString("sha256") } to file
        }.getOrNull() }

    fun download(c: Context, m: LocalModel) {
        Edition.require(Capability.MODEL_MANAGEMENT)
        compatible(c, m)?.let { throw IllegalStateException(it) }
        val partial = File(modelDir(c), "${m.sha256}.part")
        val stats = StatFs(modelDir(c).path)
        // Requires the remaining bytes plus 256 MiB of headroom; a 4 GiB model with 1 GiB already
        // in .part needs 3 GiB plus 256 MiB free.
        require(stats.availableBytes >= m.bytes - partial.length().coerceAtMost(m.bytes) + (256 shl 20)) { "Not enough free storage" }
        val record = File(aiDir(c), "download-${m.sha256}.json")
        // An existing record is kept, so a resumed download keeps the catalogue it was queued
        // under.
        if (!record.exists())
            atomic(record, JSONObject().put("sha256", m.sha256).put("catalogue", envelope(c)))
        progress = "Approved Wi-Fi download queued"
        ModelDownloadService.resume(c)
    }

    fun downloads(c: Context) = ModelDownloadService.resume(c)

    fun updateCatalogue(c: Context, address: String) {
        Edition.require(Capability.MODEL_MANAGEMENT)
        val url = URL(address)
        require(url.protocol == "https") { "Configure a signed HTTPS catalogue URL" }
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.setRequestProperty("User-Agent", "GarrizoHome/0.4.120")
            connection.connectTimeout = 5000
            connection.readTimeout = 10000
            // With redirects off, the body comes only from the checked HTTPS address.
            connection.instanceFollowRedirects = false
            require(connection.responseCode == 200) { "Catalogue endpoint unavailable" }
            val payload = connection.inputStream.use { stream -> ByteArrayOutputStream().also { out ->
                val bytes = ByteArray(4096)
                // Reads in 4 KiB chunks and aborts once the body exceeds 256 KiB.
                while (true) { val count = stream.read(bytes); if (count < 0) break
                    out.write(bytes, 0, count); require(out.size() <= 256 * 1024) } }.toString("UTF-8") }
            // Passes the current version to verify; an incoming catalogue with the same version
            // returns early without writing.
            val incoming = LocalCatalogue.verify(payload, catalogue(c).getInt("version"))
            if (incoming.getInt("version") == catalogue(c).getInt("version")) { progress = "Catalogue is already current"; return }
            atomic(File(aiDir(c), "catalogue.json"), JSONObject(payload))
            // Installed models keep working because each verified record carries its own
            // catalogue.
            progress = "Catalogue ${incoming.getInt("version")} installed; working models preserved"
        } finally { connection.disconnect() }
    }
}
