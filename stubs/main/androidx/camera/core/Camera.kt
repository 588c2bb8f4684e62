// Stand-in for CameraX's Camera, CameraInfo, CameraControl and CameraState of the virtual camera:
// torch and focus requests are accepted.
package androidx.camera.core

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class Camera internal constructor() {
    val cameraInfo = CameraInfo()
    val cameraControl = CameraControl()
}

class CameraInfo internal constructor() {
    internal val state = MutableLiveData(CameraState(CameraState.Type.CLOSED))
    val cameraState: LiveData<CameraState> get() = state
}

class CameraState(val type: Type) {
    /**
     * Only two states exist here; CameraX's CameraState.Type also has PENDING_OPEN, OPENING and
     * CLOSING.
     */
    enum class Type { OPEN, CLOSED }
}

class CameraControl internal constructor() {
    fun enableTorch(torch: Boolean): ListenableFuture<Void?> = Futures.immediateFuture(null)

    fun startFocusAndMetering(action: FocusMeteringAction): ListenableFuture<Void?> = Futures.immediateFuture(null)
}

class MeteringPoint internal constructor(val x: Float, val y: Float)

abstract class MeteringPointFactory {
    abstract fun createPoint(x: Float, y: Float): MeteringPoint
}

class FocusMeteringAction private constructor(val point: MeteringPoint) {
    class Builder(private val point: MeteringPoint) {
        fun build() = FocusMeteringAction(point)
    }
}
