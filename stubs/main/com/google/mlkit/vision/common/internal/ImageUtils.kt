// Stand-in for ML Kit's ImageUtils: the upright bitmap of an InputImage.
package com.google.mlkit.vision.common.internal

import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage

class ImageUtils private constructor() {
    fun getUpRightBitmap(image: InputImage): Bitmap = ImageConvertUtils.getInstance().getUpRightBitmap(image)

    companion object {
        private val instance = ImageUtils()

        @JvmStatic
        fun getInstance() = instance
    }
}
