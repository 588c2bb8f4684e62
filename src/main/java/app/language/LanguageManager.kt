/*
 * Stores the chosen language code in a private SharedPreferences file and turns it into a Locale,
 * which is applied to the process default and to the application Resources. initPreferences must
 * run first, because getSavedLanguage reads the lateinit preferences and throws if they are unset.
 * resolveLocale, applyLocale and createContextWithLocale all depend on getSavedLanguage.
 * switchLanguage ties the steps together: it saves the code picked from the locale_list array,
 * reapplies the locale, then restarts the given activity or recreates the current one so the new
 * Resources take effect.
 */
package app.language

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import com.obreno.jmsdrive.mexico_car_app.R
import java.util.Locale

/**
 * 语言管理工具类
 */
class LanguageManager {
    companion object {
        private val KEY_LANGUAGE = "current_language"
        private lateinit var sp: SharedPreferences

        /**
         * 优先使用的 Locale，为 null 时按已保存的语言解析。
         */
        private var currentLocale: Locale? = null

        /**
         * 将已存储偏好（或系统默认）应用到 Application 的 Resources。
         */
        fun applyLocale(context: Context) {
            val desired = resolveLocale()
            Locale.setDefault(desired)
            val appRes = context.applicationContext.resources
            val metrics = appRes.displayMetrics
            val config = appRes.configuration
            config.locale = desired
            // From API 24 resource lookup uses the locale list, so the list default and the
            // configuration's list are set in addition to the single locale field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val list = LocaleList(desired)
                LocaleList.setDefault(list)
                config.setLocales(list)
                Locale.setDefault(desired)
            }
            // This changes the shared application Resources in place; activities already on screen
            // keep their old text until they are recreated, which is why switchLanguage restarts
            // one.
            appRes.updateConfiguration(config, metrics)
        }

        /**
         * 根据已保存的语言代码返回对应 Locale，未识别时使用系统默认。
         */
        private fun resolveLocale(): Locale {
            // With nothing saved, getSavedLanguage yields "es". The fallback to
            // Locale.getDefault() is therefore reached only when a stored code is outside this
            // list.
            return when (getSavedLanguage()) {
                "zh" -> Locale("zh")
                "en" -> Locale("en")
                "idn" -> Locale("idn")
                "th" -> Locale("th")
                "my" -> Locale("my")
                "vn" -> Locale("vn")
                "es" -> Locale("es")
                else -> Locale.getDefault()
            }
        }

        /**
         * 获取当前保存的语言设置；默认 Spanish。
         */
        fun getSavedLanguage(def:String = "es"): String {
            // The elvis covers a null stored value, so def is returned both when the key is absent
            // and when it maps to null.
            return sp.getString(KEY_LANGUAGE, def) ?: def
        }

        /**
         * 初始化SharedPreferences
         * @param context 上下文
         */
        fun initPreferences(context: Context) {
            sp = context.getSharedPreferences("language", Context.MODE_PRIVATE)
        }

        /**
         * 保存语言设置
         * @param language 语言代码
         */
        private fun saveLanguage(language: String) {
            // commit writes synchronously, so the new code is stored before switchLanguage calls
            // applyLocale, which reads it back.
            sp.edit().putString(KEY_LANGUAGE, language).commit()
        }

        /**
         * 切换语言
         * @param languageIndex 语言索引
         * @param activity 当前活动
         * @param activityClass 要启动的活动类
         */
        fun switchLanguage(languageIndex: Int, activity: Activity, activityClass: Class<out Activity>?) {
            val languageList = activity.resources.getStringArray(R.array.locale_list)
            // languageIndex must lie inside the locale_list array, or this throws
            // ArrayIndexOutOfBoundsException.
            val local = languageList[languageIndex]

            // 保存语言设置
            saveLanguage(local)

            // 将新语言应用到 Application 的 Resources
            applyLocale(activity)
            // 返回的 Context 未被使用
            createContextWithLocale(activity)

            // 重新创建当前活动以应用新语言
            if (activityClass != null) {
                val intent = Intent(activity, activityClass)
                // CLEAR_TASK together with NEW_TASK empties the current task and starts
                // activityClass as its only activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
            } else {
                activity.recreate()
            }
        }

        fun createContextWithLocale(ctx: Context): Context {
            // When currentLocale is non-null it takes priority over the saved code. The returned
            // Context carries the locale only in its own copied Configuration, so ctx itself is
            // left unchanged.
            val locale = currentLocale ?: resolveLocale()
            Locale.setDefault(locale)
            val conf = Configuration(ctx.resources.configuration)
            conf.setLocale(locale)
            return ctx.createConfigurationContext(conf)
        }
    }
}
