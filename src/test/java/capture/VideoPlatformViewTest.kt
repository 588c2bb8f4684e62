/*
 * Records through the jt_videoView view with id 4 by pressing its record button with touch events
 * dispatched to the window's decor view. The microphone permission is granted and a QR picture is
 * on the camera. hold presses at the button's centre, moves the main looper's clock by the given
 * time, then releases. A finished recording shows up as a videoResult call on videoController_4
 * whose video argument names a non-empty file.
 */
package capture

import android.Manifest
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.google.zxing.BarcodeFormat
import com.zenvetix.scanplugin.scan_plugin.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import testing.call
import testing.dartCalls
import testing.idle
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VideoPlatformViewTest {
    private val activity = startApp().also {
        shadowOf(it.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        camera(picture(BarcodeFormat.QR_CODE, "QR-VIDEO"))
        it.createPlatformView("jt_videoView", 4, mapOf("text" to "Hold to record"))
        idle()
    }
    private val calls = activity.dartCalls()

    /** The person holds the record button for [ms] (the main looper's clock), at its centre on the screen. */
    private fun hold(ms: Long) {
        val root = activity.window.decorView
        val button = root.findViewById<View>(R.id.recordButton)!!
        // Converts the button's window position to its centre, in the coordinates the decor view
        // dispatches in.
        val at = IntArray(2).also { button.getLocationInWindow(it) }
        val x = at[0] + button.width / 2f
        val y = at[1] + button.height / 2f
        val down = SystemClock.uptimeMillis()
        // Both events share this down time, so they form one gesture.
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        // Only the looper clock moves, so the press length is exact whatever real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
    }

    @Test
    fun holdingTheButtonGivesTheVideoAndAShortPressNone() {
        // A 300 ms press gives no video even after 2 s, while a 1500 ms press gives one.
        hold(300)
        waitFor(2000) { false }
        assertTrue(calls.isEmpty())

        hold(1500)
        assertTrue(waitFor { calls.isNotEmpty() })
        val (channel, call) = calls[0]
        assertEquals("videoController_4" to "videoResult", channel to call.method)
        assertTrue(File(call.argument<String>("video")!!).length() > 0)
    }

    @Test
    fun aShortPressWithoutTheMicrophoneLosesNoLaterVideo() {
        // A short press made while the microphone is denied must not stop the next, permitted
        // recording from arriving.
        shadowOf(activity.application).denyPermissions(Manifest.permission.RECORD_AUDIO)
        hold(300)
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        hold(1500)
        assertTrue(waitFor { calls.isNotEmpty() })
    }

    @Test
    fun setDurationAndCloseAreAnswered() {
        assertTrue(activity.call("videoController_4", "setDuration", "5").done)
        assertTrue(activity.call("videoController_4", "close").done)
    }
}
