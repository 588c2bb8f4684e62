/*
 * Returns a random UUID kept in the private device preferences file, creating it and saving it
 * asynchronously on the first call.
 */
package app.language

import android.content.Context
import java.util.UUID

/**
 * 设备唯一标识：首次生成后保存，同一安装内保持不变。
 */
object DeviceIdUtil {
    private const val KEY_DEVICE_ID = "device_id"

    fun generateUniqueDeviceId(context: Context): String {
        val sp = context.getSharedPreferences("device", Context.MODE_PRIVATE)
        return sp.getString(KEY_DEVICE_ID, null)
            ?: UUID.randomUUID().toString().also { sp.edit().putString(KEY_DEVICE_ID, it).apply() }
    }
}
