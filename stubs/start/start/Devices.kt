// Stand-in for the devices and servers the start feeds: the server stand-ins on loopback, and the
// camera, PDA scanner, location and web page steps of the start's script.
package start

import android.Manifest
import android.app.Activity
import android.content.Context
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.obreno.pdasdk.PdaUtil
import com.zenvetix.android.sandbox.bridge.BridgeWebView
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.console.ConsoleServer
import stubs.logserver.LogServer
import java.io.File
import java.nio.file.Files
import java.util.Locale

object Devices {
    private lateinit var console: ConsoleServer
    private lateinit var logs: LogServer

    /** The servers, before the app starts, with the settings that point the app at them. */
    fun start() {
        val dir = Files.createTempDirectory("start").toFile()
        console = ConsoleServer(File("stubs/start/stubs/console/files"))
        logs = LogServer(File(dir, "logs").apply { mkdirs() })
        System.setProperty("terminal.console.baseUrl", console.url)
        System.setProperty("log.upload.baseUrl", logs.url)
        println("console stand-in at ${console.url}, log server stand-in at ${logs.url}")
    }

    /** The person allows what the app asks for, on a device online over Wi-Fi. */
    fun grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
        )
        onWifi()
    }

    /** The device's active network is Wi-Fi with Internet access. */
    fun onWifi() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
    }

    fun stop() {
        console.stop()
        logs.stop()
    }

    /** A device step of the script; false when [verb] is not one. */
    fun step(verb: String, rest: String, activity: Activity): Boolean {
        when (verb) {
            // camera FILE: the picture the virtual camera sees
            "camera" -> System.setProperty("camera.image", File(rest).absolutePath)
            // location LAT LON: a fix on every provider
            "location" -> {
                val (lat, lon) = rest.split(Regex("\\s+")).map(String::toDouble)
                val manager = shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
                for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                    manager.simulateLocation(Location(provider).apply { latitude = lat; longitude = lon })
                }
            }
            // page METHOD [JSON]: the web page on screen calls the native bridge, as window.jtBridge.call does
            "page" -> {
                val web = webPage(activity)
                val bridge = shadowOf(web).getJavascriptInterface(BridgeWebView.BRIDGE_NAME) as BridgeWebView.JsBridge
                val words = rest.split(Regex("\\s+"), limit = 2)
                val request = JSONObject().put("method", words[0]).putOpt("data", words.getOrNull(1)?.let(::JSONObject))
                bridge.call("jtH5CallNativeApi", JSONObject().put("data", request).put("callback", "_start").toString())
                shadowOf(Looper.getMainLooper()).idle()
                println("  page <- ${shadowOf(web).lastEvaluatedJavascript}")
            }
            // url: the address of the web page on screen
            "url" -> println("  page at ${shadowOf(webPage(activity)).lastLoadedUrl}")
            // pda TEXT: the PDA scanner reads a code
            "pda" -> PdaUtil.scan(rest)
            // address TEXT: what the geocoder answers
            "address" -> FedGeocoder.address = Address(Locale.getDefault()).apply { setAddressLine(0, rest) }
            else -> return false
        }
        return true
    }

    private fun webPage(activity: Activity) = bridgeView(activity.window.decorView) ?: error("no web page on screen")

    private fun bridgeView(view: View): BridgeWebView? = view as? BridgeWebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { bridgeView(group.getChildAt(it)) } }
}
