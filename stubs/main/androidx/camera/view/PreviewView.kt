// Stand-in for CameraX's PreviewView: shows the virtual camera's picture that a Preview hands it.
package androidx.camera.view

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.camera.core.MeteringPoint
import androidx.camera.core.MeteringPointFactory
import androidx.camera.core.Preview

class PreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    enum class ImplementationMode { PERFORMANCE, COMPATIBLE }

    var implementationMode = ImplementationMode.PERFORMANCE

    private val screen = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }

    /** The picture shown now, or null while no camera shows one. */
    var bitmap: Bitmap? = null
        private set

    val surfaceProvider = Preview.SurfaceProvider { picture ->
        bitmap = picture
        if (screen.parent == null) addView(screen, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        screen.setImageBitmap(picture)
    }

    val meteringPointFactory = object : MeteringPointFactory() {
        override fun createPoint(x: Float, y: Float) =
            MeteringPoint(x / width.coerceAtLeast(1), y / height.coerceAtLeast(1))
    }
}
