/*
 * Drives the H5 bridge end to end under Robolectric. MainActivity is built first so a Dart handler
 * can be hooked onto it, and then JtWebActivity is opened on a test URL and its JtWebView is
 * found. Each test plays the page in one of two ways: through callNative, which invokes the
 * bridge's JavaScript interface and parses the JSON sent back through evaluateJavascript, or by
 * feeding WebViewClient and WebChromeClient callbacks directly. The assertions then read what
 * native code did through Robolectric shadows: started intents, the clipboard, toasts, back
 * navigation, loaded URLs and the replies of the Dart handler.
 */
package com.zenvetix.android.sandbox.bridge

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMedia
import com.obreno.jmsdrive.mexico_car_app.MainActivity
import com.zenvetix.android.sandbox.callNative
import com.zenvetix.android.sandbox.pageReturns
import com.zenvetix.android.sandbox.ui.JtWebActivity
import com.zenvetix.android.sandbox.ui.JtWebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testing.dartCalls

/** Bridge calls, channels and load errors: the page in JtWebActivity, opened from the app. */
@RunWith(RobolectricTestRunner::class)
class JtBridgeHandlerTest {
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Every method the app forwards to Dart is answered with "dart " plus the method name, so a
     * reply such as "dart FinishPageChannel" shows the call went through Dart.
     */
    private val dart = main.dartCalls { _, call, result -> result?.success("dart ${call.method}") }
    private val page = Robolectric.buildActivity(JtWebActivity::class.java,
        Intent(main, JtWebActivity::class.java).putExtra(JtWebActivity.URL_KEY, "https://h5.example.com/")).setup().get()
    private val web = page.findViewById<JtWebView>(com.zenvetix.android.sandbox.R.id.jtWv)!!

    /**
     * Builds a channel's data object from name/value pairs; for example, data("phone" to
     * "5551234") gives {"phone":"5551234"}.
     */
    private fun data(vararg pairs: Pair<String, Any>) = JSONObject(mapOf(*pairs))

    @Test
    fun builtInChannelsAnswerThePage() {
        assertEquals("android", web.callNative("AppInfoChannel").getJSONObject("data").getString("platform"))
        // Code 0 is the success answer, and the started dial intent must carry the tel: URI built
        // from the phone number.
        assertEquals(0, web.callNative("CallPhoneChannel", data("phone" to "5551234")).getInt("code"))
        assertEquals(Uri.parse("tel:5551234"), shadowOf(page).nextStartedActivity.data)
        web.callNative("CopyTextChannel", data("text" to "copied"))
        val clip = (page.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("copied", clip.getItemAt(0).text)
        assertEquals(0, web.callNative("ToastChannel", data("message" to "hi")).getInt("code"))
        assertEquals("hi", ShadowToast.getTextOfLatestToast())
        assertEquals(0, web.callNative("H5LogChannel", data("log" to "line")).getInt("code"))
        assertEquals(-1, web.callNative("H5ErrorChannel").getInt("code"))
        // With history reported, ReloadChannel still answers 0 and calls goBack once, as
        // goBackInvocations counts.
        shadowOf(web).setCanGoBack(true)
        assertEquals(0, web.callNative("ReloadChannel").getInt("code"))
        assertEquals(1, shadowOf(web).goBackInvocations)
        // The permission is granted on the shadow application first, so the channel's answer data
        // is true.
        shadowOf(page.application).grantPermissions(Manifest.permission.CAMERA)
        assertEquals(true, web.callNative("RequestPermissionChannel", data("permission" to "CAMERA")).getBoolean("data"))
        // GoBack with no history closes the page through FinishPageChannel, which the app hands to Dart.
        assertEquals("dart FinishPageChannel", web.callNative("GoBackChannel").getString("data"))
    }

    @Test
    fun unknownChannelAndMissingParamsFail() {
        assertEquals("native not find channel", web.callNative("NoSuchChannel").getString("message"))
        // Each channel is sent without data; the assertion's first argument names the channel that
        // failed.
        for (channel in listOf("CallPhoneChannel", "CopyTextChannel", "ToastChannel", "H5LogChannel", "RequestPermissionChannel")) {
            assertEquals(channel, "params is error", web.callNative(channel).getString("message"))
        }
        // A permission name the channel does not know, here "SMS", gets a message distinct from
        // the missing-parameter one.
        assertEquals("permission is not support", web.callNative("RequestPermissionChannel", data("permission" to "SMS")).getString("message"))
    }

    @Test
    fun backGoesToThePageWhenItRegisteredTheApi() {
        // The page is marked as finished loading before back is pressed.
        shadowOf(web).webViewClient.onPageFinished(web, "https://h5.example.com/")
        // Back evaluates a script carrying BackChannel in the page; answering "true" keeps the
        // activity open, while answering "false" lets it finish.
        page.onBackPressed()
        web.pageReturns("true")
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("""\"method\":\"BackChannel\""""))
        assertFalse(page.isFinishing)
        page.onBackPressed()
        web.pageReturns("false")
        assertTrue(page.isFinishing)
    }

    @Test
    fun loadErrorShowsTheErrorPage() {
        @Suppress("DEPRECATION")
        shadowOf(web).webViewClient.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", "https://h5.example.com/")
        // Idling the main looper runs any posted work before lastLoadedUrl is read.
        testing.idle()
        assertEquals("file:///android_asset/web_sandbox_error.html?isHomePage=false", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun fileInputPicksFromTheGalleryForThePage() {
        var picked: Array<Uri>? = null
        // A minimal chooser request: a single-file open, images only, no capture; createIntent
        // returns an empty Intent.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        // The picker ignores a second open within 600 ms of the clock's start.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10))
        // A true return means the app keeps the callback to answer later; the gallery picker
        // activity is then the next started activity.
        assertTrue(shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { picked = it }, params))
        assertEquals("com.luck.picture.lib.basic.PictureSelectorSupporterActivity", shadowOf(page).nextStartedActivity.component!!.className)
        // The person picks one image.
        val media = LocalMedia().apply { path = "content://media/external/images/media/7" }
        // The selector's result listener is invoked directly with one LocalMedia, as the picker
        // would after a choice, and the page callback receives that path as a Uri.
        SelectorProviders.getInstance().selectorConfig.onResultCallListener.onResult(arrayListOf(media))
        assertEquals(listOf(Uri.parse(media.path)), picked!!.toList())
    }
}
