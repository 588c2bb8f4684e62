package testing

import android.os.Looper
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/** What one channel call got back, as the Dart side sees it. */
class Reply : MethodChannel.Result {
    var done = false
    var value: Any? = null
    var error: String? = null
    var notImplemented = false
    var thread: Thread? = null

    override fun success(result: Any?) { done = true; value = result; thread = Thread.currentThread() }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { done = true; error = "$errorCode: $errorMessage" }
    override fun notImplemented() { done = true; notImplemented = true }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Dart calls [method] on [channel] of this activity's engine; the main looper then runs. */
fun FlutterFragmentActivity.call(channel: String, method: String, args: Any? = null): Reply =
    Reply().also { flutterEngine.dartExecutor.call(channel, method, args, it); idle() }

/** Dart listens to [channel]; the returned list fills with every event sent. */
fun FlutterFragmentActivity.listen(channel: String, args: Any? = null): MutableList<Any?> =
    mutableListOf<Any?>().also { events ->
        flutterEngine.dartExecutor.listen(channel, args, object : EventChannel.EventSink {
            override fun success(event: Any?) { events.add(event) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { events.add("error $errorCode: $errorMessage") }
            override fun endOfStream() {}
        })
    }

/** Every call native code makes into Dart, answered by [answer] (the default leaves them open). */
fun FlutterFragmentActivity.dartCalls(answer: (String, MethodCall, MethodChannel.Result?) -> Unit = { _, _, _ -> }): MutableList<Pair<String, MethodCall>> =
    mutableListOf<Pair<String, MethodCall>>().also { calls ->
        flutterEngine.dartExecutor.setDartHandler { channel, call, callback -> calls.add(channel to call); answer(channel, call, callback) }
    }
