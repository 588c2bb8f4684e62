// Stand-in for the camera sensor of CameraX's virtual camera: the picture is the image file that
// the system property "camera.image" names (read again whenever the file or the setting changes).
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.media.Image
import java.io.File
import java.nio.ByteBuffer

internal object Sensor {
    const val PROPERTY = "camera.image"
    private var key: String? = null
    private var picture: Bitmap? = null

    @Synchronized
    fun picture(): Bitmap? {
        val file = System.getProperty(PROPERTY)?.let(::File)?.takeIf { it.isFile }
        val now = file?.let { "${it.absolutePath}:${it.lastModified()}:${it.length()}" }
        if (now != key) {
            key = now
            picture = file?.let { BitmapFactory.decodeFile(it.path) }
        }
        return picture
    }

    /**
     * The picture as one YUV_420_888 frame, as a phone's sensor hands it to image analysis: turned
     * so that turning it clockwise by [rotationDegrees] makes it upright.
     */
    fun frame(rotationDegrees: Int): Image? = picture()?.let {
        val turn = Matrix().apply { postRotate(-rotationDegrees.toFloat()) }
        YuvImage420(Bitmap.createBitmap(it, 0, 0, it.width, it.height, turn, false))
    }

    private class YuvImage420(bitmap: Bitmap) : Image() {
        private val w = bitmap.width and 1.inv()
        private val h = bitmap.height and 1.inv()
        private val planes: Array<Plane>
        private val time = System.nanoTime()

        init {
            mIsImageValid = true
            val argb = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
            val y = ByteArray(w * h)
            val u = ByteArray(w * h / 4)
            val v = ByteArray(w * h / 4)
            for (row in 0 until h) for (col in 0 until w) {
                val c = argb[row * w + col]
                val r = (c shr 16) and 255
                val g = (c shr 8) and 255
                val b = c and 255
                y[row * w + col] = ((66 * r + 129 * g + 25 * b + 128 shr 8) + 16).toByte()
                if (row % 2 == 0 && col % 2 == 0) {
                    val i = (row / 2) * (w / 2) + col / 2
                    u[i] = ((-38 * r - 74 * g + 112 * b + 128 shr 8) + 128).toByte()
                    v[i] = ((112 * r - 94 * g - 18 * b + 128 shr 8) + 128).toByte()
                }
            }
            planes = arrayOf(YuvPlane(y, w), YuvPlane(u, w / 2), YuvPlane(v, w / 2))
        }

        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = time
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Plane> = planes
        override fun close() {
            mIsImageValid = false
        }
    }

    private class YuvPlane(private val data: ByteArray, private val stride: Int) : Image.Plane() {
        override fun getRowStride() = stride
        /**
         * Every plane has pixel stride 1 here, so U and V are fully planar, while a camera's
         * YUV_420_888 frames may interleave chroma with pixel stride 2.
         */
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(data)
    }
}
