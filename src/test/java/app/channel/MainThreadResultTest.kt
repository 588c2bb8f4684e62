/*
 * Checks MainThreadResult by feeding it replies from a worker thread and recording what reaches
 * the wrapped result.
 */
package app.channel

import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.Reply
import testing.idle
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class MainThreadResultTest {
    @Test
    fun onlyTheFirstReplyIsDeliveredAndOnTheMainLooper() {
        val replies = mutableListOf<String>()
        val reply = object : io.flutter.plugin.common.MethodChannel.Result by Reply() {
            override fun success(result: Any?) { replies += "success $result on ${Thread.currentThread().name}" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { replies += "error" }
        }
        val result = MainThreadResult(reply, MethodCall("m", null))
        thread(name = "worker") { result.success(1); result.error("E"); result.success(2) }.join()
        // Still empty before idle, so delivery is posted rather than made on the calling thread.
        assertEquals(emptyList<String>(), replies)
        idle()
        // Only success 1 arrives, on the test thread, which runs the main looper under
        // Robolectric; the later error and success are dropped.
        assertEquals(listOf("success 1 on ${Thread.currentThread().name}"), replies)
    }
}
