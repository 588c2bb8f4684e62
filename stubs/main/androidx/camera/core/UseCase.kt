// Stand-in for CameraX's UseCase: what a use case does while the virtual camera is bound and its
// lifecycle started.
package androidx.camera.core

abstract class UseCase {
    @Volatile
    internal var active = false
        set(value) {
            field = value
            onActive(value)
        }

    /** The lens it is bound to (CameraSelector.LENS_FACING_*). */
    @Volatile
    internal var lensFacing = CameraSelector.LENS_FACING_BACK

    internal open fun onActive(active: Boolean) {}

    /** One tick of the camera's frame clock (a worker thread). */
    internal open fun onFrame() {}
}
