/*
 * Carries the common fields sent with a log record, taking device model, brand, ABI and SDK level
 * from Build when created, and serializes to JSON with Gson.
 */
package com.zenvetix.android.log

import android.os.Build
import com.google.gson.Gson

data class LogPublicField(
    val app_key: String = "",
    val device_id: String = "",
    val app_version: String = "v1.0",
    val device_model: String = Build.MODEL,
    val device_brand: String = Build.BRAND,
    val cpuAbi: String = Build.SUPPORTED_ABIS.getOrNull(0) ?: Build.CPU_ABI,
    val platform_type:String = "Android",
    val system_version: Int = Build.VERSION.SDK_INT,
    val content: Any? = null
) {

    fun toJson(): String {
        return Gson().toJson(this)
    }
}
