/*
 * Starts MainActivity under Robolectric against a ConsoleServer whose URL is set in
 * terminal.console.baseUrl before the class runs. The tests check the channels on the Flutter
 * engine, the progress colour, and the version checks sent on start, on resume and after
 * setUserName. They also check the environment answer and a language change that saves, applies
 * and restarts. requests reads what the server recorded.
 */
package com.obreno.jmsdrive.mexico_car_app

import android.content.Context
import android.content.Intent
import app.language.DeviceIdUtil
import com.zenvetix.android.sandbox.ui.WebProgress
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.console.ConsoleServer
import testing.call
import java.nio.file.Files
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** The console requests to [path], waited for (they arrive on other threads) until [until] holds. */
    private fun requests(path: String, until: (List<Map<String, Any?>>) -> Boolean = { it.isNotEmpty() }): List<Map<String, Any?>> {
        // Gives up after 10 s and returns what it found, so a failed condition shows in the
        // assertion instead of hanging.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Each recorded request's first element is matched against path, and its third, the
            // body fields, is collected.
            val found = console.requests.filter { it.first == path }.map { it.third }
            if (until(found) || System.currentTimeMillis() > end) return found
            Thread.sleep(20)
        }
    }

    @Test
    fun startRegistersPluginsAndSetsUpTheSandbox() {
        val dart = activity.flutterEngine.dartExecutor
        for (channel in listOf("flutter.call", "scan_plugin", "location_plugin", "jtwebviewplugin")) {
            assertTrue(channel, dart.hasMethodCallHandler(channel))
        }
        assertEquals("#E6262C", WebProgress.WEB_PROGRESS_COLOR)
        assertEquals("YOUR_APP_ID", requests("applicationManagement/listApplicationVersionByProduct").last()["productCode"])
        // every resume checks for an update (this app's checks carry its device id, no user yet)
        val mine = DeviceIdUtil.generateUniqueDeviceId(activity) + ",null"
        // This second activity's setup resumes once and the pause and resume add another. Together
        // with the field activity's start, that makes 3 checks carrying this device id.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().resume()
        val checks = requests(VERSION) { found -> found.count { it["grayCoded"] == mine } >= 3 }
        // The wait stops at 3, and the count must equal 3, so no extra check may have been sent.
        assertEquals(3, checks.count { it["grayCoded"] == mine })
    }

    @Test
    fun currentEnvIsProAndUnknownIsNotImplemented() {
        assertEquals("pro", activity.call("flutter.call", "getCurrentEnv").value)
        assertTrue(activity.call("flutter.call", "noSuchMethod").notImplemented)
    }

    @Test
    fun changeLanguageSavesAppliesAndRestarts() {
        // langName is saved under current_language and becomes the default Locale. MainActivity is
        // restarted in a new, cleared task.
        activity.call("flutter.call", "changeLanguage", hashMapOf("langIndex" to 2, "langName" to "zh"))
        assertEquals("zh", activity.getSharedPreferences("language", Context.MODE_PRIVATE).getString("current_language", null))
        assertEquals(Locale("zh"), Locale.getDefault())
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, restart.flags)

        // With no arguments, the saved language falls back to "en".
        activity.call("flutter.call", "changeLanguage", hashMapOf<String, Any>())
        assertEquals("en", activity.getSharedPreferences("language", Context.MODE_PRIVATE).getString("current_language", null))
    }

    @Test
    fun setUserNameChecksWithDeviceIdAndName() {
        assertTrue(activity.call("flutter.call", "setUserName", hashMapOf("userName" to "gray_tester")).done)
        // The device id and the user name are joined by a comma.
        val grayCoded = DeviceIdUtil.generateUniqueDeviceId(activity) + ",gray_tester"
        assertTrue(requests(VERSION) { found -> found.any { it["grayCoded"] == grayCoded } }.any { it["grayCoded"] == grayCoded })
    }

    companion object {
        private const val VERSION = "applicationManagement/queryApplicationVersion"
        private lateinit var console: ConsoleServer

        /** The console stand-in runs before Robolectric creates the app, so App.onCreate reaches it. */
        @BeforeClass
        @JvmStatic
        fun startConsole() {
            console = ConsoleServer(Files.createTempDirectory("console").toFile())
            // the newest version asks for no prompt, so no update dialog holds back later checks
            @Suppress("UNCHECKED_CAST")
            val versions = (console.data["applications"] as List<Map<String, Any?>>)[0]["versions"] as List<MutableMap<String, Any?>>
            versions[1]["updateStrategy"] = mapOf("code" to "3", "id" to "3", "name" to "no prompt")
            // Set only once the data is ready, because app start reads this property to find the
            // server.
            System.setProperty("terminal.console.baseUrl", console.url)
        }

        @AfterClass
        @JvmStatic
        fun stopConsole() {
            console.stop()
            // Cleared so later classes do not find the stopped server.
            System.clearProperty("terminal.console.baseUrl")
        }
    }
}
