package com.zenvetix.android.update

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import com.zenvetix.android.update.bean.TerminalOptionsBean
import com.zenvetix.android.update.update.AppUpdateDialog
import java.io.File
import java.nio.file.Files
import java.util.Properties
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.console.ConsoleServer

/** Starts the console stand-in on a free loopback port and points the client at it. */
@Config(application = Application::class)
abstract class ConsoleTest {
    lateinit var server: ConsoleServer
    lateinit var activity: FragmentActivity
    val manager get() = TerminalConsoleManager.getInstance()

    @Before
    fun startConsole() {
        val files = Files.createTempDirectory("console").toFile()
        // The APK the links name: the app's own resource apk, so it carries this app's package name.
        val props = Properties().apply { ClassLoader.getSystemResourceAsStream("com/android/tools/test_config.properties")!!.use { load(it) } }
        File(props.getProperty("android_resource_apk")).copyTo(File(files, "mexico_car_app_V1.2.0.apk"))
        server = ConsoleServer(files)
        System.setProperty("terminal.console.baseUrl", server.url)
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // FileProvider caches its roots statically; each test has new app directories
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // the device is on Wi-Fi
        val cm = activity.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        manager.init(activity.application, TerminalOptionsBean("YOUR_APP_ID", "YOUR_APP_SECRET", "1.1.1", "jt_MEXICO_driver", "device-1", "YOUR_SERVICE_KEY", "YOUR_SERVICE_SECRET"))
    }

    @After
    fun stopConsole() {
        server.stop()
        manager.updateDialogIsShowing = false
    }

    /** Sets the update strategy of the newest released version in the stand-in's data. */
    @Suppress("UNCHECKED_CAST")
    fun newest(strategy: String, link: String? = null) {
        val app = (server.data["applications"] as List<MutableMap<String, Any?>>)[0]
        val v = (app["versions"] as List<MutableMap<String, Any?>>)[1]
        v["updateStrategy"] = mapOf("code" to strategy, "id" to strategy, "name" to strategy)
        if (link != null) v["downloadLink"] = link
    }

    /** Runs the main looper until [done] holds (HTTP answers arrive on other threads). */
    fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** The update dialog on screen, once the check's answer has arrived. */
    fun updateDialog(): AppUpdateDialog? {
        shadowOf(Looper.getMainLooper()).idle()
        return (activity.supportFragmentManager.findFragmentByTag("updateDialog") as? androidx.fragment.app.DialogFragment)?.dialog as? AppUpdateDialog
    }
}
