/*
 * Keeps per-version choices to skip an update in the "update_sp" preferences; init must run first,
 * or saves do nothing and both reads return false.
 */
package com.zenvetix.android.update.utils

import android.content.Context
import android.content.SharedPreferences

object SpUtils {
  private var updateSp: SharedPreferences? = null
  fun init(context: Context) {
    updateSp = context.getSharedPreferences("update_sp", Context.MODE_PRIVATE)
  }

  fun saveSkipVersion(key: String) {
    updateSp?.edit()?.putBoolean(key, true)?.apply()
  }

  fun saveSkipDay(version: String, day: String) {
    updateSp?.edit()?.putString(version + "_day", day)?.apply()
  }

  fun getSkipVersion(key: String): Boolean {
    return updateSp?.getBoolean(key, false) ?: false
  }

  /**
   * True only when the day saved for this version equals nowDay, so a skip lasts just for that
   * day.
   */
  fun getSkipDay(version: String, nowDay: String): Boolean {
    val day = updateSp?.getString(version + "_day", "")
    return nowDay == day
  }
}
