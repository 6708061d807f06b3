/*
 * Keeps a registry of local vision pairs, each a GGUF model plus a separate projector, with the
 * pair metadata and the selected id held in a JSON state file in internal storage. The payload
 * files sit in external app storage and are named by content hash. Every change takes the shared
 * lock, reads the current state, edits it and writes it back whole through LocalModels.atomic. The
 * nested list calls work because JVM monitors are reentrant. add imports both files before it
 * records and selects the new pair. delete removes a payload only when no remaining pair still
 * uses it.
 */
package home.garrizo

import android.content.Context
import android.net.Uri
import android.os.Build
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray

object PhoneVisionModels {
    private val lock = Any()
    /**
     * Creates the directory when it is absent, so callers can write into it at once.
     */
    fun dir(context: Context) = File(context.getExternalFilesDir(null), "vision-models").apply { mkdirs() }
    private fun state(context: Context) = File(context.filesDir, "vision-models.json")
    /**
     * Entries come back in their stored order, and a state file without a models array yields an
     * empty list.
     */
    fun list(context: Context): List<PhoneVisionModel> = synchronized(lock) {
        val arr = LocalModels.json(state(context)).optJSONArray("models") ?: JSONArray()
        (0 until arr.length()).map { PhoneVisionModel.parse(arr.getJSONObject(it)) }
    }
    fun selected(context: Context): PhoneVisionModel? =
        list(context).firstOrNull { it.id == LocalModels.json(state(context)).optString("selected") }
    fun select(context: Context, id: String) = synchronized(lock) {
        // An unknown id throws IllegalArgumentException before anything is written.
        require(list(context).any { it.id == id })
        LocalModels.atomic(state(context), LocalModels.json(state(context)).put("selected", id))
    }
    /**
     * Every entry is re-serialised, and only the matching one gets checked set. An unknown id
     * still rewrites the file and calls VisionSharing.changed.
     */
    fun checked(context: Context, id: String) = synchronized(lock) {
        val root = LocalModels.json(state(context))
        val models = list(context).map {
            (if (it.id == id) it.copy(checked = true) else it).json()
        }
        LocalModels.atomic(state(context), root.put("models", JSONArray(models)))
        VisionSharing.changed(context)
    }
    /**
     * Returns a message for the user when the device cannot run the pair, or null when every check
     * passes.
     */
    fun compatible(context: Context, bytes: Long): String? {
        if (!Build.SUPPORTED_64_BIT_ABIS.contains("arm64-v8a") || Build.VERSION.SDK_INT < 29) {
            return "Local Vision requires Android 10+ ARM64"
        }
        // "asimddp" in /proc/cpuinfo marks ARM dot-product instructions
        val dotProduct = runCatching {
            File("/proc/cpuinfo").readText().contains("asimddp")
        }.getOrDefault(false)
        if (!dotProduct) return "Local Vision requires CPU dot-product support"
        val info = android.app.ActivityManager.MemoryInfo()
        context.getSystemService(android.app.ActivityManager::class.java).getMemoryInfo(info)
        // Allows 1.5 times the pair size plus 768 MiB. For a 2 GiB pair that is 3 GiB plus 768
        // MiB, which must not exceed the currently available memory.
        val safeResident = (bytes * 3 / 2) + 768L * 1024 * 1024
        if (safeResident > info.availMem) {
            return "Not enough free RAM for this Vision pair alongside current apps. Try a smaller model."
        }
        return null
    }
    fun add(context: Context, name: String, modelUri: Uri, projectorUri: Uri): PhoneVisionModel = synchronized(lock) {
        Edition.require(Capability.MODEL_MANAGEMENT)
        require(name.isNotBlank() && name.length <= 100)
        require(list(context).size < 12) { "Delete an old Vision pair first (maximum 12)" }
        // Collects every temporary file that importGguf creates, so the finally block can remove
        // partial copies on failure.
        val pending = mutableListOf<File>()
        // Payloads imported by this call; any that no stored pair names are removed on failure.
        val imported = mutableListOf<File>()
        try {
            val model = importGguf(context, pending, modelUri).also { imported += it }
            val projector = importGguf(context, pending, projectorUri).also { imported += it }
            // Identical content hashes to the same target path, so File equality catches the same
            // file picked twice.
            require(model != projector) { "Choose the separate matching mmproj projector" }
            val item = PhoneVisionModel(UUID.randomUUID().toString(), name.trim(),
                model.name, projector.name, model.length() + projector.length())
            val root = LocalModels.json(state(context))
            val models = list(context).map { it.json() } + item.json()
            LocalModels.atomic(state(context), root.put("models", JSONArray(models))
                .put("selected", item.id))
            item
        } catch (e: Throwable) {
            val used = list(context).flatMap { listOf(it.model, it.projector) }
            imported.filter { it.name !in used }.forEach(File::delete)
            throw e
        } finally {
            // A successful rename has already moved each temp file away, so this only removes
            // leftovers from a failed import.
            pending.forEach(File::delete)
        }
    }
    private fun importGguf(context: Context, pending: MutableList<File>, uri: Uri): File {
        val temp = File(dir(context), UUID.randomUUID().toString() + ".part")
        pending += temp
        var size = 0L
        val digest = MessageDigest.getInstance("SHA-256")
        context.contentResolver.openInputStream(uri)!!.use { input ->
            FileOutputStream(temp).use { out ->
                val magic = ByteArray(4)
                // The stream must begin with the four GGUF magic bytes. A short first read is
                // rejected as well.
                if (input.read(magic) != 4 || !magic.contentEquals("GGUF".toByteArray())) {
                    error("Select a GGUF file")
                }
                size += 4
                out.write(magic)
                digest.update(magic)
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    size += n
                    // Both checks run after every 64 KiB chunk: the running total may not pass 6
                    // GiB, and at least 128 MiB of free space must remain.
                    require(size <= 6L * 1024 * 1024 * 1024) { "Model exceeds the 6 GiB import limit" }
                    require(android.os.StatFs(dir(context).path).availableBytes > 128L * 1024 * 1024) { "Not enough storage" }
                    out.write(buffer, 0, n)
                    digest.update(buffer, 0, n)
                }
            }
        }
        // Inputs of 1024 bytes or fewer are rejected.
        require(size > 1024) { "GGUF file is incomplete" }
        // Files are stored under their SHA-256 so identical imports share one copy
        val hash = digest.digest().joinToString("") { "%02x".format(it) }
        val target = File(dir(context), "$hash.gguf")
        // If a file with the same hash already exists, its length must match. The new copy is then
        // dropped and the existing file is reused.
        if (target.exists()) {
            check(target.length() == size)
            temp.delete()
        } else check(temp.renameTo(target))
        return target
    }
    fun delete(context: Context, id: String) = synchronized(lock) {
        val models = list(context)
        val removedModels = models.filter { it.id == id }
        val remaining = models.filterNot { it.id == id }
        val root = LocalModels.json(state(context))
        root.put("models", JSONArray(remaining.map { it.json() }))
        if (root.optString("selected") == id) root.remove("selected")
        LocalModels.atomic(state(context), root)
        // Shared payloads survive. A file is deleted only when no remaining pair names it as its
        // model or its projector.
        removedModels.flatMap { listOf(it.model, it.projector) }.forEach { payload ->
            if (remaining.none { it.model == payload || it.projector == payload }) File(dir(context), payload).delete()
        }
    }
}
