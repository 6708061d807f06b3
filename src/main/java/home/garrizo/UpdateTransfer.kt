/*
 * Copies a download of known size into a file: check runs before each read (so a cancelled caller
 * stops between chunks), more bytes than size fail, and progress gets each new whole percentage.
 */
package home.garrizo

import java.io.File
import java.io.InputStream

object UpdateTransfer {
    fun copy(input: InputStream, file: File, size: Long, check: () -> Unit, progress: (Int) -> Unit) {
        file.outputStream().use { output ->
            val buffer = ByteArray(8192)
            var copied = 0L
            var reported = -1
            while (true) {
                check()
                val count = input.read(buffer)
                if (count < 0) break
                copied += count
                require(copied <= size) { "APK too large" }
                output.write(buffer, 0, count)
                val percent = (copied * 100 / size).toInt()
                if (percent != reported) {
                    reported = percent
                    progress(percent)
                }
            }
        }
    }
}
