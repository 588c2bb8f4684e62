/*
 * Application setup that initializes the web view helper, sets the web progress color, loads the
 * language preferences and applies the locale, then reapplies the locale after every configuration
 * change.
 */
package com.obreno.jmsdrive.mexico_car_app

import android.app.Application
import android.content.res.Configuration
import com.zenvetix.android.sandbox.ui.WebProgress
import app.language.AppUpdateHelper
import app.language.LanguageManager

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        AppUpdateHelper.initWebView(this)
        WebProgress.WEB_PROGRESS_COLOR = "#E6262C"

        LanguageManager.initPreferences(this)
        LanguageManager.applyLocale(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LanguageManager.applyLocale(this)
    }
}
