/*
 * Drives the "jtwebviewplugin" method channel on MainActivity as Dart would, through testing.call,
 * and then builds JtWebActivity from the intent the channel starts. The tests cover opening a URL,
 * clearing offline rows and files, forwarding intercepted bridge channels to Dart, and relaying
 * Dart's success or error back to the page. They also cover creating a JtWebView as a platform
 * view.
 */
package jt.webview.plugin

import android.content.Intent
import com.obreno.jmsdrive.mexico_car_app.MainActivity
import com.zenvetix.android.sandbox.R
import com.zenvetix.android.sandbox.callNative
import com.zenvetix.android.sandbox.db.WebAppDb
import com.zenvetix.android.sandbox.db.WebAppInfo
import com.zenvetix.android.sandbox.offline.OfflineHelper
import com.zenvetix.android.sandbox.ui.JtWebActivity
import com.zenvetix.android.sandbox.ui.JtWebView
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.call
import testing.dartCalls

/** Dart calls "jtwebviewplugin" and shows "JtWebView" in the app. */
@RunWith(RobolectricTestRunner::class)
class WebViewPluginTest {
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * openWebView answers true and starts JtWebActivity; since Robolectric does not launch started
     * activities, the page is built from that very intent.
     */
    private fun openPage(url: String): JtWebActivity {
        assertEquals(true, main.call("jtwebviewplugin", "openWebView", hashMapOf("url" to url, "appId" to null)).value)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(JtWebActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(JtWebActivity::class.java, intent).setup().get()
    }

    @Test
    fun openWebViewShowsTheUrl() {
        val page = openPage("https://h5.example.com/a")
        assertEquals("https://h5.example.com/a", shadowOf(page.findViewById<JtWebView>(R.id.jtWv)!!).lastLoadedUrl)
    }

    @Test
    fun clearCacheRemovesOfflineRowsAndFiles() {
        val dao = WebAppDb.getInstance().webAppDao
        dao.insert(WebAppInfo("cached"))
        // Writes index.html in the row's current folder so there is a file to remove; dir is that
        // folder.
        val dir = File(OfflineHelper.getCurFile(main, "cached"), "index.html").apply { parentFile!!.mkdirs(); writeText("x") }.parentFile!!
        // The answer can come before the removal finishes, so the loop polls for up to 5 s until
        // both the folder and the row are gone.
        assertEquals(true, main.call("jtwebviewplugin", "clearCache").value)
        val end = System.currentTimeMillis() + 5_000
        while ((dir.exists() || dao.queryByKey("cached") != null) && System.currentTimeMillis() < end) Thread.sleep(10)
        assertTrue(!dir.exists() && dao.queryAll().isEmpty())
    }

    @Test
    fun interceptedChannelsGoToDartAndItsAnswerToThePage() {
        // Records each call as a channel name paired with its MethodCall; UserTokenChannel
        // succeeds with a token map, and anything else fails with the message "no theme".
        val calls = main.dartCalls { _, call, result: MethodChannel.Result? ->
            if (call.method == "UserTokenChannel") result!!.success(mapOf("token" to "t1")) else result!!.error("E", "no theme", null)
        }
        val web = openPage("https://h5.example.com/").findViewById<JtWebView>(R.id.jtWv)!!
        // A must-implement channel and one of the app's intercept list.
        assertEquals("t1", web.callNative("UserTokenChannel").getJSONObject("data").getString("token"))
        val theme = web.callNative("ThemeSettingChannel", org.json.JSONObject().put("isDarkFont", true))
        // A Dart error reaches the page as code -1 with the error's message.
        assertEquals(-1 to "no theme", theme.getInt("code") to theme.getString("message"))
        assertEquals(listOf("UserTokenChannel", "ThemeSettingChannel"), calls.map { it.second.method })
        // The page's data reaches Dart as a map.
        assertEquals(mapOf("isDarkFont" to true), calls[1].second.arguments)
        assertTrue(calls.all { it.first == "jtwebviewplugin" })
    }

    @Test
    fun platformViewLoadsItsUrl() {
        // 7 is the platform view id; the url creation parameter is loaded, and the view's context
        // is the activity.
        val view = main.createPlatformView("JtWebView", 7, mapOf("url" to "https://h5.example.com/embedded")).view as JtWebView
        assertEquals("https://h5.example.com/embedded", shadowOf(view).lastLoadedUrl)
        assertEquals(main, view.context)
    }
}
