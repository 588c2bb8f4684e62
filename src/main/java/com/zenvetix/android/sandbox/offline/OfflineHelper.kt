/*
 * Builds the on-disk layout for offline web apps. A JtOfflineWebAssets root in the app's files
 * directory holds one folder per app id, each with cur, new and temp subfolders. Only the root is
 * created here. The per-app paths are just built, e.g. files/JtOfflineWebAssets/<appId>/cur, and
 * callers create them.
 */
package com.zenvetix.android.sandbox.offline

import android.content.Context

import java.io.File

object OfflineHelper {
    const val OFFLINE_WEB_FOLDER_NAME = "JtOfflineWebAssets"
    const val OFFLINE_PATH_CUR = "cur"
    const val OFFLINE_PATH_NEW = "new"
    const val OFFLINE_PATH_TEMP = "temp"
    const val OFFLINE_APP_ID = "offlineAppId"
    const val OFFLINE_INDEX_HTML = "index.html"

    /**
     * 获取离线文件本地映射文件夹。
     * ./data/data/packageName/files/JtOfflineWebAssets
     */
    fun getOfflineFile(context: Context): File {
        val file = File(context.filesDir, OFFLINE_WEB_FOLDER_NAME)
        if (!file.exists()) {
            file.mkdir()
        }
        return file
    }

    fun getNewFile(context: Context, appId: String): File {
        // Paths are joined as strings with File.separator. This folder is the rename target when
        // cur already exists.
        return File("${getOfflineFile(context).absolutePath}${File.separator}$appId${File.separator}$OFFLINE_PATH_NEW")
    }

    fun getCurFile(context: Context, appId: String): File {
        return File("${getOfflineFile(context).absolutePath}${File.separator}$appId${File.separator}$OFFLINE_PATH_CUR")
    }

    fun getTempFile(context: Context, appId: String): File {
        return File("${getOfflineFile(context).absolutePath}${File.separator}$appId${File.separator}$OFFLINE_PATH_TEMP")
    }
}
