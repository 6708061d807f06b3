/*
 * Downloads a model and projector pair from Hugging Face at a pinned revision and installs it
 * through PhoneVisionModels. Compatibility and free space are checked before any transfer. Each
 * file goes through RangeDownload into a temporary file named after its hash, and progress is
 * written to a volatile string that another coroutine polls. The allowed callback is passed into
 * every transfer and is checked once more before installing, so a pause after the transfers stops
 * before anything is added.
 */
package home.garrizo

import android.content.Context
import android.net.Uri
import android.os.StatFs
import java.io.File

object VisionDownloads {
    /**
     * Each entry holds a display name, repository, commit revision, and each file's name, byte
     * size and hash, which the transfer checks against.
     */
    val choices = listOf(
        VisionDownloadPair("SmolVLM 256M Q8", "ggml-org/SmolVLM-256M-Instruct-GGUF", "b9e4379657e1450d04d02eec8e345667265b0a00", VisionDownloadFile("SmolVLM-256M-Instruct-Q8_0.gguf", 175_054_528, "2a31195d3769c0b0fd0a4906201666108834848db768af11de1d2cef7cd35e65"), VisionDownloadFile("mmproj-SmolVLM-256M-Instruct-Q8_0.gguf", 103_769_856, "7e943f7c53f0382a6fc41b6ee0c2def63ba4fded9ab8ed039cc9e2ab905e0edd")),
        VisionDownloadPair("SmolVLM 500M Q8", "ggml-org/SmolVLM-500M-Instruct-GGUF", "72e986006ef53e37cdd3f6d4241c90b0f01df376", VisionDownloadFile("SmolVLM-500M-Instruct-Q8_0.gguf", 436_806_912, "9d4612de6a42214499e301494a3ecc2be0abdd9de44e663bda63f1152fad1bf4"), VisionDownloadFile("mmproj-SmolVLM-500M-Instruct-Q8_0.gguf", 108_783_360, "d1eb8b6b23979205fdf63703ed10f788131a3f812c7b1f72e0119d5d81295150")),
    )
    /**
     * Written on the IO thread inside fetch and read by the status monitor coroutine, hence
     * volatile.
     */
    @Volatile var progress = ""

    fun fetch(c: Context, pair: VisionDownloadPair, allowed: () -> Boolean): PhoneVisionModel {
        progress = ""
        // A non-null message from compatible is thrown as an IllegalStateException, which aborts
        // before any network use.
        PhoneVisionModels.compatible(c, pair.bytes)?.let { error(it) }
        // Room for the downloaded files and the installed copies, plus a 128 MiB margin
        require(StatFs(PhoneVisionModels.dir(c).path).availableBytes > pair.bytes * 2 + 128L * MIB) { "Not enough free storage for verified installation" }
        val files = listOf(pair.model, pair.projector).map { item ->
            val target = File(PhoneVisionModels.dir(c), "${item.sha}.download")
            RangeDownload().transfer("https://huggingface.co/${pair.repository}/resolve/${pair.revision}/${item.name}", target, item.bytes, item.sha, allowed) { downloaded ->
                progress = "${item.name}: ${downloaded / MIB} / ${item.bytes / MIB} MiB (${downloaded * 100 / item.bytes}%)"
            }; target
        }
        require(allowed()) { "Download paused; reopen Vision models to resume" }
        // The order of files follows listOf(model, projector), so index 0 is the model and index 1
        // the projector.
        val model = PhoneVisionModels.add(c, pair.name, Uri.fromFile(files[0]), Uri.fromFile(files[1]))
        // Drop the temporary downloads and their resume metadata once installed
        files.forEach { it.delete(); File("${it.path}.json").delete() }
        // Replaces the last progress text so the caller's final status read shows this message.
        progress = "Installed ${pair.name}. Select Test with camera to verify."
        return model
    }

    private const val MIB = 1024L * 1024L
}
