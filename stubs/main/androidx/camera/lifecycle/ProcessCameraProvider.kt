// Stand-in for CameraX's ProcessCameraProvider: binds use cases of the virtual camera (a back and
// a front lens) to a lifecycle; they run while it is started and are unbound when it is destroyed.
// A frame clock ticks every 100 ms.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class ProcessCameraProvider private constructor() {
    private class Binding(val owner: LifecycleOwner, val camera: Camera, val useCases: List<UseCase>, var observer: LifecycleEventObserver? = null)

    private val bindings = CopyOnWriteArrayList<Binding>()

    private val clock = Executors.newSingleThreadScheduledExecutor { Thread(it, "virtual-camera").apply { isDaemon = true } }

    init {
        clock.scheduleWithFixedDelay({
            bindings.forEach { b -> b.useCases.forEach { runCatching { it.onFrame() } } }
        }, 100, 100, TimeUnit.MILLISECONDS)
    }

    /**
     * Every lens is reported present here, while CameraX answers from the cameras the device has.
     */
    fun hasCamera(selector: CameraSelector) = true

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase?): Camera {
        val binding = Binding(owner, Camera(), useCases.filterNotNull())
        // Use cases already bound elsewhere are silently moved to this binding, and no thread is
        // checked; CameraX rejects a use case bound to a different lifecycle owner and requires
        // the main thread.
        unbind(*binding.useCases.toTypedArray())
        binding.useCases.forEach { it.lensFacing = selector.lensFacing }
        binding.observer = LifecycleEventObserver { _, _ ->
            val state = owner.lifecycle.currentState
            if (state == Lifecycle.State.DESTROYED) unbind(*binding.useCases.toTypedArray())
            else activate(binding, state.isAtLeast(Lifecycle.State.STARTED))
        }
        bindings.add(binding)
        owner.lifecycle.addObserver(binding.observer!!)
        return binding.camera
    }

    private fun activate(binding: Binding, on: Boolean) {
        binding.camera.cameraInfo.state.value = CameraState(if (on) CameraState.Type.OPEN else CameraState.Type.CLOSED)
        binding.useCases.forEach { it.active = on }
    }

    fun unbind(vararg useCases: UseCase) {
        bindings.filter { b -> b.useCases.any { it in useCases } }.forEach { b ->
            bindings.remove(b)
            b.observer?.let { b.owner.lifecycle.removeObserver(it) }
            activate(b, false)
        }
    }

    fun unbindAll() = unbind(*bindings.flatMap { it.useCases }.toTypedArray())

    companion object {
        private var process: Context? = null
        private var instance: ProcessCameraProvider? = null

        /** One provider per application: a new application (process) ends the old one's camera. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> {
            if (process !== context.applicationContext) {
                instance?.clock?.shutdownNow()
                process = context.applicationContext
                instance = ProcessCameraProvider()
            }
            return Futures.immediateFuture(instance!!)
        }
    }
}
