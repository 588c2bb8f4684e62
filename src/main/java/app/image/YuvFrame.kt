package app.image

import android.graphics.ImageFormat
import android.media.Image
import java.nio.ByteBuffer

/**
 * A YUV_420_888 image as one NV21 buffer (Y plane, then V and U interleaved). The given buffer is
 * reused when its size fits.
 */
class YuvFrame(image: Image, reuse: ByteBuffer?) {
    val format = ImageFormat.NV21
    val buffer: ByteBuffer

    init {
        val w = image.width
        val h = image.height
        val size = w * h + 2 * ((w + 1) / 2) * ((h + 1) / 2)
        buffer = reuse?.takeIf { it.capacity() == size } ?: ByteBuffer.allocate(size)
        buffer.clear()
        val (y, u, v) = image.planes
        for (row in 0 until h) for (col in 0 until w) buffer.put(y.buffer.get(row * y.rowStride + col * y.pixelStride))
        for (row in 0 until (h + 1) / 2) for (col in 0 until (w + 1) / 2) {
            buffer.put(v.buffer.get(row * v.rowStride + col * v.pixelStride))
            buffer.put(u.buffer.get(row * u.rowStride + col * u.pixelStride))
        }
        buffer.rewind()
    }
}
