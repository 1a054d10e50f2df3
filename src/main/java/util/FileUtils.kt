package util

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

/** File operations of the recording screens. */
object FileUtils {
    /**
     * Moves src to dst, replacing dst. A rename is tried first; across file systems (e.g. the cache
     * to external storage) the bytes are copied and src is deleted.
     */
    @Throws(IOException::class)
    fun move(src: File, dst: File) {
        if (dst.exists() && !dst.delete()) {
            throw IOException("cannot replace $dst")
        }
        if (src.renameTo(dst)) return
        FileInputStream(src).use { input ->
            FileOutputStream(dst).use { output -> input.copyTo(output) }
        }
        if (!src.delete()) {
            throw IOException("cannot delete $src")
        }
    }
}
