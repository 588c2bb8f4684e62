package com.zenvetix.android.update

import androidx.core.content.FileProvider
import com.obreno.jmsdrive.mexico_car_app.MainActivity
import com.zenvetix.android.update.update.AppUpdateDialog
import java.io.File
import java.nio.file.Files
import java.util.Properties
import org.junit.After
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.Robolectric
import start.Devices
import stubs.console.ConsoleServer
import testing.idle

/** The app as the manifest starts it, its client pointed at the console stand-in on a free loopback port. */
abstract class ConsoleTest {
    lateinit var activity: MainActivity
    val manager get() = TerminalConsoleManager.getInstance()

    @Before
    fun startApp() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // the check on resume shows the weak prompt for V1.2.0
        await { updateDialog() != null }
        dismiss()
        // FileProvider caches its roots statically; each test has new app directories
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // the device is on Wi-Fi
        Devices.onWifi()
    }

    @After
    fun restartConsole() {
        server.stop()
        manager.updateDialogIsShowing = false
        // the next test's app starts on fresh data
        serve(ConsoleServer(server.filesDir))
    }

    /** Sets the strategy (and link, name) of the newest released version in the stand-in's data. */
    @Suppress("UNCHECKED_CAST")
    fun newest(strategy: String, link: String? = null, name: String? = null) {
        val app = (server.data["applications"] as List<MutableMap<String, Any?>>)[0]
        val v = (app["versions"] as List<MutableMap<String, Any?>>)[1]
        v["updateStrategy"] = mapOf("code" to strategy, "id" to strategy, "name" to strategy)
        if (link != null) v["downloadLink"] = link
        if (name != null) v["versionCode"] = name
    }

    /** Runs the main looper until [done] holds (HTTP answers arrive on other threads). */
    fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
            Thread.sleep(10)
        }
    }

    /** The update dialog on screen, once the check's answer has arrived. */
    fun updateDialog(): AppUpdateDialog? {
        idle()
        return (activity.supportFragmentManager.findFragmentByTag("updateDialog") as? androidx.fragment.app.DialogFragment)?.dialog as? AppUpdateDialog
    }

    fun dismiss() = updateDialog()!!.dismiss().also { idle() }

    companion object {
        lateinit var server: ConsoleServer

        fun serve(console: ConsoleServer) {
            server = console
            System.setProperty("terminal.console.baseUrl", console.url)
        }

        /** Before Robolectric creates the app, so App.onCreate reaches it. */
        @BeforeClass
        @JvmStatic
        fun startConsole() {
            val files = Files.createTempDirectory("console").toFile()
            // The APK the links name: the app's own resource apk, so it carries this app's package name.
            val props = Properties().apply { ClassLoader.getSystemResourceAsStream("com/android/tools/test_config.properties")!!.use { load(it) } }
            File(props.getProperty("android_resource_apk")).copyTo(File(files, "mexico_car_app_V1.2.0.apk"))
            serve(ConsoleServer(files))
        }

        @AfterClass
        @JvmStatic
        fun stopConsole() {
            server.stop()
            System.clearProperty("terminal.console.baseUrl")
        }
    }
}
