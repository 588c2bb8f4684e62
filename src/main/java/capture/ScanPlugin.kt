/*
 * Registers four platform view factories and forwards results from a handheld scanner SDK to Dart.
 * onAttachedToEngine must run before onAttachedToActivity, because the factories are registered
 * from the stored pluginBinding and are skipped while it is null. Each factory gets lambdas that
 * read activity and lifecycle when a view is created, so a view created after a detach receives a
 * null activity. Scanner results go from PdaUtil's callback through a main-thread post to the
 * scan_plugin_pda event sink. parseFinished lets one result through for each register or
 * parseFinish call.
 */
package capture

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.Lifecycle
import com.obreno.pdasdk.PdaUtil
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import com.obreno.pdasdk.ScanCallback
import kotlin.text.isBlank

/**
 * 两个相机扫描的入口控件：
 * jt_scanView
 * jt_photoView
 * 视频扫描入口
 * jt_videoView
 */
class ScanPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, EventChannel.StreamHandler {
    private lateinit var channel: MethodChannel
    private var pdaChannel: EventChannel? = null
    private var activity: Activity? = null
    private var lifecycle: Lifecycle? = null
    private var pluginBinding: FlutterPluginBinding? = null
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Once true, every further scanner result is discarded until register or parseFinish resets
     * it.
     */
    private var parseFinished = false // 是否已经解析完成，每次解析前为false
    private val scanCallback = object : ScanCallback {
        // Runs on the main looper through the posted runnable; a result that arrives with no
        // listener is dropped.
        private fun dispatchScanData(scanData: String) {
            // 结果透传给flutter层
            Log.e("scan", "eventSink是否为空：${eventSink == null}")
            Log.e("scan", "结果透传给flutter层：${scanData}")
            eventSink?.success(scanData)
        }

        override fun onScanResult(scanData: String) {
            Log.e("scan", scanData)
            // Blank reads neither send anything nor set the flag.
            if (scanData.isBlank()) return
            if (parseFinished) {
                Log.e("scan", "parseFinish为true")
                return
            }
            // Set on the callback's thread before posting, so a second read that arrives before
            // the post runs is already rejected.
            parseFinished = true
            // Posting moves the sink call onto the main thread, whatever thread the SDK calls back
            // on.
            val handler = Handler(Looper.getMainLooper())
            // 将 Runnable 添加到消息队列的最前面
            handler.postAtFrontOfQueue {
                dispatchScanData(scanData)
            }
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        Log.e("scan", "eventSink onListen")
        eventSink = events
    }

    /**
     * Only activity is cleared, here and in onDetachedFromActivity; lifecycle keeps its old
     * reference until the next attach.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onCancel(arguments: Any?) {
        Log.e("scan", "eventSink onCancel")
        eventSink = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // Factories read these when they make a view, so views made from now on get this activity.
        activity = binding.activity
        // The cast expects the embedding to supply a HiddenLifecycleReference; any other type
        // throws ClassCastException.
        lifecycle = (binding.lifecycle as HiddenLifecycleReference).lifecycle
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        Log.e("scan", "onAttachedToActivity")
        activity = binding.activity
        lifecycle = (binding.lifecycle as HiddenLifecycleReference).lifecycle
        // The four view types are registered every time onAttachedToActivity runs, with the same
        // names each time.
        pluginBinding?.apply {
            val registry = platformViewRegistry
            registry.registerViewFactory(
                "jt_scanView",
                ScanViewFactory(binaryMessenger, { activity }, { lifecycle })
            )
            registry.registerViewFactory(
                "jt_videoView",
                VideoViewFactory(binaryMessenger, { activity }, { lifecycle })
            )
            registry.registerViewFactory(
                "jt_photoView",
                CaptureViewFactory(binaryMessenger, { activity }, { lifecycle })
            )
            registry.registerViewFactory(
                "jt_scanObjView",
                ScanObjViewFactory(binaryMessenger, { activity }, { lifecycle })
            )
        }
    }

    override fun onAttachedToEngine(binding: FlutterPluginBinding) {
        Log.e("scan", "onAttachedToEngine")
        pluginBinding = binding
        // channel is lateinit, so calling onDetachedFromEngine before this assignment would throw.
        channel =
            MethodChannel(binding.binaryMessenger, "scan_plugin")
        channel.setMethodCallHandler(this)
        pdaChannel = EventChannel(binding.binaryMessenger, "scan_plugin_pda")
        pdaChannel?.setStreamHandler(this)
    }

    /**
     * Only the two channel handlers are cleared here.
     */
    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        pdaChannel?.setStreamHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "register" -> {
                Log.e("scan", "巴枪register")
                // 注册扫描结果 Callback
                parseFinished = false//每次都是false
                // If the engine binding is null, PdaUtil receives a null context.
                PdaUtil.register(pluginBinding?.applicationContext, scanCallback)
                result.success(null)
            }
            "unregister" -> {
                // 取消注册
                Log.e("scan", "巴枪unregister")
                PdaUtil.unregister(pluginBinding?.applicationContext)
                result.success(null)
            }
            "parseFinish"->{
                // Performs the same reset as register without registering again, so the next
                // scanner read is delivered.
                parseFinished = false
                Log.e("scan", "parseFinish为false")
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }
}
