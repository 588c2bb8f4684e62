// Stand-in for CameraX's CameraXExecutors: the main-thread executor.
package androidx.camera.core.impl.utils.executor

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

object CameraXExecutors {
    @JvmStatic
    fun mainThreadExecutor(): Executor = Executor { Handler(Looper.getMainLooper()).post(it) }
}
