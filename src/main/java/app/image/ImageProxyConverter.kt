/*
 * Turns a camera frame into JPEG bytes at quality 90, first rotating it upright by the frame's
 * rotation degrees with ML Kit's conversion helper.
 */
package app.image

import android.annotation.SuppressLint
import android.graphics.Bitmap
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.internal.ImageConvertUtils
import java.io.ByteArrayOutputStream

object ImageProxyConverter {
    /** 帧转正后的 JPEG 字节，无图像时为 null */
    @SuppressLint("UnsafeOptInUsageError")
    fun toByteArray(imgProxy: ImageProxy): ByteArray? {
        // A proxy with no backing media image gives null.
        val image = imgProxy.image ?: return null
        val bitmap = ImageConvertUtils.getInstance().getUpRightBitmap(InputImage.fromMediaImage(image, imgProxy.imageInfo.rotationDegrees))
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }
}
