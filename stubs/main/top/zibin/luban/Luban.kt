// Stand-in for the Luban image compressor: files above 100 KB are scaled down (long side towards
// 1280 px) and written as JPEG at quality 60 into the target dir, under the listener's name.
package top.zibin.luban

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.IOException

object Luban {
    @JvmStatic
    fun with(context: Context) = Builder(context)

    class Builder internal constructor(private val context: Context) {
        private val files = ArrayList<File>()
        private var targetDir: String? = null
        private var renameListener: OnRenameListener? = null

        fun load(file: File) = apply { files.add(file) }
        fun setTargetDir(targetDir: String) = apply { this.targetDir = targetDir }
        fun setRenameListener(listener: OnRenameListener) = apply { renameListener = listener }

        @Throws(IOException::class)
        fun get(): List<File> = files.map { compress(it) }

        private fun compress(file: File): File {
            if (file.length() <= 100 * 1024) return file
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, bounds)
            val sample = (maxOf(bounds.outWidth, bounds.outHeight) / 1280).coerceAtLeast(1)
            val bitmap = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
                ?: throw IOException("cannot decode $file")
            val name = renameListener?.rename(file.path) ?: "${System.currentTimeMillis()}.jpg"
            val target = File(targetDir ?: context.cacheDir.path, name)
            // Luban turns a JPEG to its EXIF orientation before writing; this stub writes the
            // decoded pixels unturned.
            target.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 60, it) }
            return target
        }
    }
}
