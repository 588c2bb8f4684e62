// Stand-in for CameraX's Preview: while bound and started it shows the virtual camera's picture
// on the surface provider (a PreviewView).
package androidx.camera.core

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.Surface

class Preview private constructor() : UseCase() {
    fun interface SurfaceProvider {
        fun onSurfaceRequested(picture: Bitmap?)
    }

    private var surfaceProvider: SurfaceProvider? = null

    val targetRotation: Int = Surface.ROTATION_0

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
        show()
    }

    override fun onActive(active: Boolean) = show()

    private fun show() {
        val provider = surfaceProvider ?: return
        val on = active
        Handler(Looper.getMainLooper()).post { provider.onSurfaceRequested(if (on) Sensor.picture() else null) }
    }

    class Builder {
        fun setTargetResolution(size: Size) = this
        fun build() = Preview()
    }
}
