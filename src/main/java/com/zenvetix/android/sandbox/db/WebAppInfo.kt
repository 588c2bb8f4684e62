/*
 * Holds one offline app's record as a Room row keyed by appId, with test settings kept as JSON
 * text. Both version checks strip every V or v, split on dots and compare the parts numerically
 * from left to right, in opposite directions.
 */
package com.zenvetix.android.sandbox.db

import android.util.Log
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.Gson

/**
 * @Description  离线 APP 信息，会记录到 Room 数据库中
 */
@Entity
data class WebAppInfo(
    /**
     * App Unique Id
     */
    @PrimaryKey
    var appId: String,

    /**
     * 名称
     */
    var appName: String? = "",
    /**
     * 图标 URL
     */
    var icon: String? = "",
    /**
     * 下载地址
     */
    var downloadUrl: String? = "",
    /**
     * 启动地址
     */
    var url: String? = "",
    /**
     * md5
     */
    var md5: String? = "",
    /**
     * 版本号
     */
    var version: String? = "V1.0.0",

    /**
     * 本地版本号
     */
    var currentVersion: String? = "",

    /**
     * 优先级
     */
    @ColumnInfo(defaultValue = "0")
    var priority: Int = 0,

    /**
     * 是否上线
     */
    @ColumnInfo(defaultValue = "0")
    var online: Boolean = false,


    /**
     * 更新时间
     */
    @ColumnInfo(defaultValue = "0")
    var updateTime: Long = 0,

    /**
     * 测试信息
     */
    @ColumnInfo(defaultValue = "")
    var testConfig: String? = ""
) {

    /**
     * Parses testConfig with a new Gson on each read; null or empty text, or any parse error,
     * yields null.
     */
    val testInfo: TestConfig?
        get() {
        if (testConfig.isNullOrEmpty()) {
            return null
        }
        try {
            return Gson().fromJson<TestConfig>(testConfig, TestConfig::class.java)
        } catch (e: Throwable) {
            e.printStackTrace()
            Log.e("JtWebSandboxClient", "测试信息配置错误")
            return null
        }
    }

    /**
     * 当前是否有服务器上的新版本
     */
    fun hasNewVersion(): Boolean {
        // No local version counts as needing the server copy, whatever the server value.
        if (currentVersion.isNullOrEmpty()) {
            return true
        }
        // 本地 APP 与服务器最新 APP 版本号比较，若服务器新，则更新
        if (version.isNullOrEmpty()) {
            return false
        }
        // For example, "V1.2.10" becomes ["1","2","10"]; against local "1.2.9" the first two parts
        // tie and 10 > 9 returns true.
        val serverVersion = version!!.replace("V", "").replace("v", "").split(".")
        val localVersion = currentVersion!!.replace("V", "").replace("v", "").split(".")
        // Lists of different lengths, or all parts equal, fall through to false.
        if (serverVersion.size == localVersion.size) {
            var i = 0
            serverVersion.forEach { ver ->
                if (ver.toInt() > localVersion[i++].toInt()) {
                    return true
                }
                // i was already advanced, so i - 1 addresses the part just compared.
                if (ver.toInt() < localVersion[i - 1].toInt()) {
                    return false
                }
            }
        }
        return false
    }

    /**
     * 当前版本是否需要更新最新本地版本号
     */
    fun isNeedUpdateCurrentVersion(): Boolean {
        // Same as hasNewVersion with the roles swapped: true only when the local version is
        // strictly ahead, as with server "1.0.0" and local "1.1.0"; a missing value on either side
        // gives false.
        if (version.isNullOrEmpty() || currentVersion.isNullOrEmpty()) {
            return false
        }
        val newVer = version!!.replace("V", "").replace("v", "").split(".")
        val currentVer = currentVersion!!.replace("V", "").replace("v", "").split(".")
        if (newVer.size == currentVer.size) {
            var i = 0
            newVer.forEach { ver ->
                if (currentVer[i++].toInt() > ver.toInt()) {
                    return true
                }
                if (currentVer[i - 1].toInt() < ver.toInt()) {
                    return false
                }
            }
        }
        return false
    }

    companion object {
        const val PRIORITY_MAX = 3
    }
}
