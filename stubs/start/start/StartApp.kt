// Stand-in for the host: starts the app under Robolectric as the manifest says (App, then
// MainActivity) and plays the Dart side, the person and the devices from a script file
// (-Dscript=FILE), one step a line. It holds no logic of the app.
package start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.obreno.jmsdrive.mexico_car_app.MainActivity
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [FedGeocoder::class])
class StartApp {
    private val activities = ArrayDeque<ActivityController<out Activity>>()
    private val pending = ArrayDeque<Pair<String, MethodChannel.Result>>()
    private val flutter get() = activities.last { it.get() is FlutterFragmentActivity }.get() as FlutterFragmentActivity
    private val current get() = activities.last().get()

    @Test
    fun run() {
        val script = File(System.getProperty("script") ?: error("give the script with -Dscript=FILE"))
        Devices.grant()
        start(Robolectric.buildActivity(MainActivity::class.java).setup())
        for (raw in script.readLines()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            try {
                step(line.substringBefore(' '), line.substringAfter(' ', "").trim())
            } catch (e: Throwable) {
                println("  step failed: $e")
            }
            follow()
        }
        Devices.stop()
    }

    companion object {
        /** The servers run before Robolectric creates the app, so App.onCreate already reaches them. */
        @BeforeClass
        @JvmStatic
        fun servers() = Devices.start()
    }

    private fun step(verb: String, rest: String) {
        val words = rest.split(Regex("\\s+"), limit = 3)
        when (verb) {
            "call" -> flutter.flutterEngine.dartExecutor.call(words[0], words[1], args(words.getOrNull(2)), reply("${words[0]}.${words[1]}"))
            "listen" -> flutter.flutterEngine.dartExecutor.listen(words[0], args(words.getOrNull(1)), sink(words[0]))
            "view" -> flutter.createPlatformView(words[0], words[1].toInt(), args(words.getOrNull(2))).also { idle(0) }
            "answer" -> pending.removeFirstOrNull()?.let { (name, result) ->
                println("  answered $name")
                result.success(args(rest))
            } ?: println("  nothing to answer")
            "idle" -> idle(rest.toLongOrNull() ?: 0)
            "wait" -> waitFor(rest.toLongOrNull() ?: 1000)
            "back" -> ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.onBackPressed() ?: current.onBackPressed()
            "tap" -> touch(view(words[0]), 50)
            "press" -> touch(view(words[0]), words.getOrNull(1)?.toLong() ?: 1500)
            "screenshot" -> screenshot(File(rest))
            else -> if (!Devices.step(verb, rest, current)) println("  unknown step $verb")
        }
        idle(0)
    }

    /** Native code's calls into Dart are printed and kept until an "answer" step. */
    private fun start(controller: ActivityController<out Activity>) {
        activities.add(controller)
        (controller.get() as? FlutterFragmentActivity)?.flutterEngine?.dartExecutor?.setDartHandler { channel, call, callback ->
            println("  dart <- $channel.${call.method}(${call.arguments})")
            if (callback != null) pending.add("$channel.${call.method}" to callback)
        }
    }

    /** Activities the app starts are run, and finished ones leave the stack. */
    private fun follow() {
        while (true) {
            // Robolectric only records a started intent, so unlike on a device no activity runs
            // until this loop builds one from the intent.
            val intent = activities.map { shadowOf(it.get()).nextStartedActivity }.firstOrNull { it != null } ?: break
            val cls = intent.component?.className?.let { runCatching { Class.forName(it) }.getOrNull() }
            // A device resolves an intent without a component through the package manager; here
            // only an intent naming a loadable Activity class starts one, and the rest are
            // printed.
            if (cls == null || !Activity::class.java.isAssignableFrom(cls)) {
                println("  started: $intent")
                continue
            }
            println("  started activity ${cls.simpleName}")
            if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
                activities.forEach { it.pause().stop().destroy() }
                activities.clear()
            } else {
                activities.lastOrNull()?.pause()?.stop()
            }
            @Suppress("UNCHECKED_CAST")
            start(Robolectric.buildActivity(cls as Class<Activity>, intent).setup())
        }
        // A device brings back the activity below as soon as the top one finishes; here that
        // happens only when follow runs, after a step or inside wait.
        while (activities.size > 1 && current.isFinishing) {
            activities.removeLast().pause().stop().destroy()
            activities.last().restart().start().resume()
            println("  back to ${current.javaClass.simpleName}")
        }
    }

    private fun idle(ms: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        if (ms > 0) looper.idleFor(Duration.ofMillis(ms)) else looper.idle()
    }

    /** Real time for answers that come from other threads (servers, files), the main looper running. */
    private fun waitFor(ms: Long) {
        // Real time passes but Robolectric's clock stands still, so a task the app posted with a
        // delay stays queued here; an idle step with milliseconds runs it.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            idle(0)
            follow()
            Thread.sleep(20)
        }
    }

    private fun reply(name: String) = object : MethodChannel.Result {
        override fun success(result: Any?) = println("  reply $name: success $result")
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = println("  reply $name: error $errorCode $errorMessage $errorDetails")
        override fun notImplemented() = println("  reply $name: notImplemented")
    }

    private fun sink(name: String) = object : EventChannel.EventSink {
        override fun success(event: Any?) = println("  event $name: $event")
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = println("  event $name: error $errorCode $errorMessage")
        override fun endOfStream() = println("  event $name: end")
    }

    /**
     * A view by its id name in the app's resources, looked up in the showing dialogs' windows
     * (newest first), then in the current activity's; "screen" is the current screen's content.
     */
    private fun view(name: String): View {
        val root = current.window.decorView
        if (name == "screen") return root
        val id = current.resources.getIdentifier(name, "id", current.packageName)
        val windows = ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed().mapNotNull { it.window?.decorView } + root
        return windows.firstNotNullOfOrNull { it.findViewById<View>(id) } ?: error("no view $name on screen")
    }

    private fun touch(view: View, ms: Long) {
        val at = IntArray(2).also { view.getLocationOnScreen(it) }
        val x = view.width / 2f
        val y = view.height / 2f
        val down = SystemClock.uptimeMillis()
        // The event goes straight to the view in its own coordinates, skipping a device's path
        // through the window, where parents may intercept it.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        idle(ms)
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        println("  touched ${view.javaClass.simpleName} at ${at[0] + x},${at[1] + y} for $ms ms")
    }

    private fun screenshot(file: File) {
        val root = current.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        // a dialog on screen is a window of its own, drawn over the activity's, centred
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { dialog ->
            if (dialog.width == 0) {
                dialog.measure(View.MeasureSpec.makeMeasureSpec(bitmap.width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(bitmap.height, View.MeasureSpec.AT_MOST))
                dialog.layout(0, 0, dialog.measuredWidth, dialog.measuredHeight)
            }
            // A device places a dialog by its window gravity and dim amount; here it is always
            // centred under this fixed dim.
            canvas.drawARGB(0x66, 0, 0, 0)
            canvas.translate((bitmap.width - dialog.width) / 2f, (bitmap.height - dialog.height) / 2f)
            dialog.draw(canvas)
        }
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  saved ${file.absolutePath} (${bitmap.width}x${bitmap.height})")
    }

    /** JSON as Dart's standard codec hands it over: maps, lists, numbers, strings, booleans. */
    private fun args(json: String?): Any? {
        if (json.isNullOrBlank()) return null
        return plain(JSONArray("[$json]").get(0))
    }

    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> HashMap<String, Any?>().also { map -> value.keys().forEach { map[it] = plain(value.get(it)) } }
        is JSONArray -> ArrayList<Any?>().also { list -> for (i in 0 until value.length()) list.add(plain(value.get(i))) }
        JSONObject.NULL -> null
        else -> value
    }
}
