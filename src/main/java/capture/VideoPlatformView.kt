/*
 * Hosts a JTVideoView as a Flutter platform view that produces video files and reports each one to
 * Dart. Results arrive through a LiveData observed with this view as lifecycle owner.
 * handleVideoResult takes an early frame from the file, encodes it as PNG and calls videoResult on
 * the per-view method channel with the path and the image. Dart sets the duration and closes the
 * view through the same channel. When creationParams is a map, its "text" entry becomes the label
 * shown in the view.
 */
package capture

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.app.Activity
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.Log
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import com.zenvetix.scanplugin.scan_plugin.JTVideoView
import io.flutter.plugin.platform.PlatformView
import java.io.ByteArrayOutputStream
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import app.ocr.OcrResult
import kotlin.text.toIntOrNull

/**
 * 带扫描框的视频表单识别
 * viewType：jt_videoView
 */
internal class VideoPlatformView(
    activity: Activity?,
    binaryMessenger: BinaryMessenger,
    viewId: Int,
    private val lifecycleRef: Lifecycle?,
    creationParams: Any?
) : PlatformView, MethodChannel.MethodCallHandler, LifecycleOwner {
    private val methodChannel = MethodChannel(binaryMessenger, "videoController_$viewId")
    private var videoView: JTVideoView
    init {
        methodChannel.setMethodCallHandler(this)
        val videoView = JTVideoView(activity!!)
        val scanResults = MutableLiveData<OcrResult>()
        videoView.startOcr(scanResults)
        this.videoView = videoView
        // Any map is accepted; if "text" is missing, the label shows "null", because toString is
        // called on the null value.
        if (creationParams is Map<*, *>) {
            // 假设 creationParams 是 Map<String, Any?>
            videoView.binding.textView.text = creationParams["text"].toString()
        }
        scanResults.observe(this) {
            handleVideoResult(it)
        }
    }

    private fun handleVideoResult(result: OcrResult) {
        // Results without a videoPath are ignored.
        result.videoPath?.let {
            val retriever = MediaMetadataRetriever()
            retriever.setDataSource(it)
            // The time is in microseconds, so 1 asks for the frame closest to the start. A null
            // frame leaves bitmapBytes null, and the map then has no bitmap key.
            val bitmapBytes = retriever.getFrameAtTime(1, MediaMetadataRetriever.OPTION_CLOSEST).let {
                if (it != null) encodeBitmap(it) else null
            }
            // Frame extraction and encoding run on the observer's thread before the coroutine
            // starts; only building the map moves to Default.
            retriever.release()
            lifecycleScope.launch(Dispatchers.Default) {
                val map = HashMap<String, Any?>()
                map["video"] = result.videoPath
                bitmapBytes?.let { map["bitmap"] = it }
                withContext(Dispatchers.Main) {
                    methodChannel.invokeMethod("videoResult", map)
                }
            }
        }
    }

    /**
     * PNG is lossless, so the quality value 100 has no effect. The bitmap is recycled after
     * encoding, so callers must not use it afterwards.
     */
    private fun encodeBitmap(bitmap: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        val byteArray = stream.toByteArray()
        bitmap.recycle()
        return byteArray
    }

    override val lifecycle: Lifecycle get() = lifecycleRef!!

    override fun getView(): View = videoView

    /**
     * Unlike the "close" call, this only detaches the handler.
     */
    override fun dispose() {
        methodChannel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.e("onMethodCall", call.method)
        when (call.method) {
            "setDuration" -> {
                // A non-numeric argument falls back to 10. A null argument becomes the string
                // "null", which also fails to parse and gives 10.
                videoView.setDuration(call.arguments.toString().toIntOrNull()?:10)
                result.success(null)
            }
            "close" -> {
                videoView.release()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }
}
