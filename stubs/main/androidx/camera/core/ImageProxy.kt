// Stand-in for CameraX's ImageProxy: one frame of the virtual camera, open until closed.
package androidx.camera.core

import android.media.Image
import java.util.concurrent.atomic.AtomicBoolean

interface ImageProxy : AutoCloseable {
    val image: Image?
    val imageInfo: ImageInfo
    val width: Int
    val height: Int
    override fun close()
}

/** The degrees by which the frame is to be turned clockwise to stand upright. */
interface ImageInfo {
    val rotationDegrees: Int
}

internal class FrameProxy(override val image: Image, rotation: Int, private val onClose: () -> Unit) : ImageProxy {
    private val closed = AtomicBoolean(false)
    override val imageInfo = object : ImageInfo {
        override val rotationDegrees = rotation
    }
    override val width get() = image.width
    override val height get() = image.height
    override fun close() {
        if (closed.compareAndSet(false, true)) {
            image.close()
            onClose()
        }
    }
}
