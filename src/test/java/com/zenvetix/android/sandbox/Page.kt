package com.zenvetix.android.sandbox

import android.webkit.WebView
import androidx.room.Room
import com.zenvetix.android.sandbox.bridge.BridgeWebView
import com.zenvetix.android.sandbox.db.WebAppDb
import com.zenvetix.android.sandbox.offline.OfflineEngine
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sun.misc.Unsafe
import testing.idle

/**
 * Plays the page (Robolectric has no JavaScript engine): calls the bridge's JavaScript interface as
 * the injected window.jtBridge.call does and returns what native code sent back to the page's
 * callback through evaluateJavascript.
 */
fun WebView.callNative(method: String, data: JSONObject? = null): JSONObject {
    val bridge = shadowOf(this).getJavascriptInterface(BridgeWebView.BRIDGE_NAME) as BridgeWebView.JsBridge
    val request = JSONObject().put("method", method).putOpt("data", data)
    bridge.call("jtH5CallNativeApi", JSONObject().put("data", request).put("callback", "_jtcb").toString())
    idle()
    val js = shadowOf(this).lastEvaluatedJavascript
    return JSONObject(js.removePrefix("window._jtcb(").removeSuffix(")"))
}

/** The page's answer to the native script last evaluated (what the JavaScript expression returned). */
fun WebView.pageReturns(value: String) {
    shadowOf(this).lastEvaluatedJavascriptCallback.onReceiveValue(value)
    idle()
}

/**
 * Robolectric runs all tests in one JVM with a new Application (and files dir) each time, while the
 * sandbox keeps what it built from the first (a process has one): when its offline engine belongs to
 * an earlier test's app, drop the engine, the dao and the database, and start the sandbox again as
 * App did.
 */
fun freshSandbox() {
    val app = RuntimeEnvironment.getApplication()
    val client = JtWebSandboxClient.getInstance()
    fun field(name: String) = JtWebSandboxClient::class.java.getDeclaredField(name).apply { isAccessible = true }
    val engine = field("offlineEngine\$delegate").get(client) as Lazy<*>
    if (engine.isInitialized() && (engine.value as OfflineEngine).context === app) return
    field("offlineEngine\$delegate").set(client, lazy { OfflineEngine(app) })
    field("dao\$delegate").set(client, lazy { WebAppDb.getInstance().webAppDao })
    // WebAppDb is set up before its Room subclass is built here: the old engine's query thread may
    // be setting it up too, and building the subclass first would deadlock the two.
    WebAppDb.getInstance()
    val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
    val db = WebAppDb::class.java.getDeclaredField("instance")
    unsafe.putObject(unsafe.staticFieldBase(db), unsafe.staticFieldOffset(db),
        Room.databaseBuilder(app, WebAppDb::class.java, WebAppDb.DB_NAME).allowMainThreadQueries().build())
    client.init(app, client.config)
}
