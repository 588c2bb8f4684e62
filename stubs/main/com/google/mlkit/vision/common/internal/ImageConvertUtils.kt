// Stand-in for ML Kit's ImageConvertUtils: an InputImage as an upright ARGB bitmap (YUV_420_888
// frames converted, then turned by the image's rotation).
package com.google.mlkit.vision.common.internal

import android.graphics.Bitmap
import android.graphics.Matrix
import com.google.mlkit.vision.common.InputImage

/**
 * Every media image is read as three YUV_420_888 planes without checking its format, whereas ML
 * Kit's converter also takes NV21 and YV12 input.
 */
class ImageConvertUtils private constructor() {
    fun getUpRightBitmap(image: InputImage): Bitmap {
        val bitmap = image.bitmapInternal ?: yuvToBitmap(image)
        if (image.rotationDegrees % 360 == 0) return bitmap
        val matrix = Matrix().apply { postRotate(image.rotationDegrees.toFloat()) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    fun convertToUpRightBitmap(image: InputImage): Bitmap = getUpRightBitmap(image)

    private fun yuvToBitmap(image: InputImage): Bitmap {
        val media = image.mediaImage!!
        val (yp, up, vp) = media.planes
        val w = media.width
        val h = media.height
        val argb = IntArray(w * h)
        for (row in 0 until h) for (col in 0 until w) {
            val y = (yp.buffer.get(row * yp.rowStride + col * yp.pixelStride).toInt() and 255) - 16
            val c = (row / 2) * up.rowStride + (col / 2) * up.pixelStride
            val u = (up.buffer.get(c).toInt() and 255) - 128
            val v = (vp.buffer.get((row / 2) * vp.rowStride + (col / 2) * vp.pixelStride).toInt() and 255) - 128
            val r = (298 * y + 409 * v + 128 shr 8).coerceIn(0, 255)
            val g = (298 * y - 100 * u - 208 * v + 128 shr 8).coerceIn(0, 255)
            val b = (298 * y + 516 * u + 128 shr 8).coerceIn(0, 255)
            argb[row * w + col] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888)
    }

    companion object {
        private val instance = ImageConvertUtils()

        @JvmStatic
        fun getInstance() = instance
    }
}
