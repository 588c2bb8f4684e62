// Stand-in for ML Kit's InputImage: a camera frame (YUV media image), a bitmap or an image file.
package com.google.mlkit.vision.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.Image
import android.net.Uri
import java.io.IOException

/**
 * Any rotationDegrees is taken here, while ML Kit accepts only 0, 90, 180 or 270; fromFilePath
 * here also ignores the file's EXIF orientation.
 */
class InputImage private constructor(val mediaImage: Image?, val bitmapInternal: Bitmap?, val rotationDegrees: Int) {
    val width: Int get() = mediaImage?.width ?: bitmapInternal!!.width
    val height: Int get() = mediaImage?.height ?: bitmapInternal!!.height

    companion object {
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int) = InputImage(image, null, rotationDegrees)

        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(null, bitmap, rotationDegrees)

        @JvmStatic
        @Throws(IOException::class)
        fun fromFilePath(context: Context, imageUri: Uri): InputImage {
            val bitmap = context.contentResolver.openInputStream(imageUri)?.use { BitmapFactory.decodeStream(it) }
            return InputImage(null, bitmap ?: throw IOException("cannot decode $imageUri"), 0)
        }
    }
}
