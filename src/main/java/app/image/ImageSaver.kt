/*
 * Writes a Bitmap as a JPEG under the app's files directory, then optionally runs a second Luban
 * compression pass. buildFilePath makes a timestamped name, and saveBitmap needs a path with no
 * file at it yet.
 */
package app.image

import android.content.Context
import android.graphics.Bitmap
import app.ocr.CameraOcrManager
import top.zibin.luban.Luban
import java.io.File
import java.io.FileOutputStream

object ImageSaver {
    val instance get() = this

    /**
     * Example: filesDir /data/app/files and waybillNo A1 give /data/app/files/A1_<millis>.jpg, so
     * calls made in different milliseconds get distinct names.
     */
    fun buildFilePath(mContext: Context, waybillNo: String): String {
        return StringBuilder(mContext.filesDir.path).append("/$waybillNo")
            .append("_${System.currentTimeMillis()}.jpg").toString()
    }

    fun saveBitmap(
        mContext: Context,
        filePath: String,
        bmp: Bitmap,
        option: CameraOcrManager.OcrOption
    ): Boolean {
        val file = File(filePath)
        // Returns false when something already exists at the path, so each save needs a fresh
        // path.
        if (file.exists()) {
            Logger.logError("文件不存在")
            return false
        }
        try {
            FileOutputStream(file).use { fos ->
                if (option.needCompression) {
                    bmp.compress(Bitmap.CompressFormat.JPEG, option.compressionQuality, fos)
                } else {
                    bmp.compress(Bitmap.CompressFormat.JPEG, 95, fos)
                }
                fos.flush()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            Logger.logError("调用系统api压缩失败")
            return false
        }

        // A Luban failure is only logged, and the method still returns true, because the JPEG from
        // the first step is already on disk.
        try {
            if (option.needCompression) {
                // Output goes to filesDir under the original file name, so for a path from
                // buildFilePath it targets the same location as the first JPEG.
                val compressFile = Luban.with(mContext)
                    .setTargetDir(mContext.filesDir.path)
                    .load(file)
                    .setRenameListener {
                        "${file.name}"
                    }
                    .get()[0]
                Logger.logInfo("luBanFile:" + compressFile.path)
            }
        } catch (e: Throwable) {
            Logger.logError("调用鲁班压缩失败")
            e.printStackTrace()
        }
        return true
    }

}
