/*
 * Hosts the Flutter UI and bridges it to native code over the "flutter.call" method channel. Dart
 * calls trigger update checks, store the user name and switch language, and the activity sends
 * keyboard changes back to Dart on the same channel. The base context and resources are wrapped
 * with the chosen locale. The stored user name is passed to every later update check, including
 * the one on each resume.
 */
package com.obreno.jmsdrive.mexico_car_app

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Rect
import android.os.Bundle
import com.zenvetix.android.sandbox.ui.WebProgress
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant
import io.flutter.plugin.common.MethodChannel
import app.keyboard.KeyboardInfo
import app.language.AppUpdateHelper
import app.language.LanguageManager

class MainActivity : FlutterFragmentActivity() {

    private var userName: String? = null
    private var cachedResources: Resources? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageManager.createContextWithLocale(newBase))
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        // Each case must answer result exactly once: CheckUpdateOnly hands result to the helper,
        // which then owns the reply, and unknown methods get notImplemented.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "flutter.call"
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "CheckUpdate" -> {
                    // Only this explicit request passes true; the checks from setUserName and
                    // onResume pass false.
                    AppUpdateHelper.checkUpdate(this, userName, true)
                    result.success(null)
                }
                "CheckUpdateOnly" -> AppUpdateHelper.checkUpdateOnly(this, result)
                "setUserName" -> {
                    userName = call.argument<String>("userName")
                    println("pxt setUserName: $userName")
                    AppUpdateHelper.checkUpdate(this, userName, false)
                    result.success(null)
                }

                "getCurrentEnv" -> result.success(if ("_pro".contains("pro")) "pro" else "uat")
                "changeLanguage" -> {
                    // Missing arguments fall back to index 1 and "en"; only the index reaches
                    // switchLanguage, and the name is just logged.
                    val langIndex = call.argument<Int>("langIndex") ?: 1
                    val langName = call.argument<String>("langName") ?: "en"
                    println("langIndex:$langIndex")
                    println("langName:$langName")
                    LanguageManager.switchLanguage(
                        langIndex,
                        this,
                        MainActivity::class.java
                    )
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Built once per activity instance from a locale-wrapped copy of the base context, then reused
     * on every later call.
     */
    override fun getResources(): Resources =
        cachedResources
            ?: LanguageManager.createContextWithLocale(baseContext).resources.also { cachedResources = it }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WebProgress.WEB_PROGRESS_DEFAULT_HEIGHT = 10
        listenKeyboard(this)
    }

    /**
     * Tells Dart over "flutter.call" ("keyboardChange") whenever the soft keyboard opens, closes or
     * changes height, as KeyboardInfo JSON with the height in dp.
     */
    private fun listenKeyboard(activity: Activity) {
        val root = activity.window.decorView
        // Starts empty, so the first layout pass always reports the keyboard; after that, Dart is
        // told only when the JSON changes.
        var lastJson = ""
        root.viewTreeObserver.addOnGlobalLayoutListener {
            val visible = Rect().also { root.getWindowVisibleDisplayFrame(it) }
            // Pixels of the root view below the visible frame, clamped at zero. Example: root 2400
            // px and visible bottom 1500 px give 900, above the 360 px threshold, so open, which
            // at density 3 is 300 dp; a 120 px gap stays under 360 and reports closed with 0.
            val hidden = (root.rootView.height - visible.bottom).coerceAtLeast(0)
            val open = hidden > root.rootView.height * 0.15
            val json = KeyboardInfo(open, if (open) hidden / resources.displayMetrics.density else 0f).toJson()
            if (json != lastJson) {
                lastJson = json
                MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "flutter.call").invokeMethod("keyboardChange", json)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        AppUpdateHelper.checkUpdate(this, userName, false)
    }
}
