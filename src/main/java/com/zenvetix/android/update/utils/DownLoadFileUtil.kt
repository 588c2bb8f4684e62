/*
 * Builds the cache location for a silently downloaded APK and reports whether the device is on
 * Wi-Fi, using the network API that suits the running SDK level.
 */
package com.zenvetix.android.update.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import java.io.File

object DownLoadFileUtil {
  fun getSilentFile(context: Context, apkFilePath: String, fileName: String? = "unknown"): File {
    // apkFilePath is appended straight after "silent", so it should start with a slash; e.g. "/v2"
    // and name "app" give <external cache>/silent/v2/app.apk.
    val dirPath = context.externalCacheDir?.absolutePath + "/silent" + apkFilePath + "/"
    val isFileExist = File(dirPath).exists()
    if (!isFileExist) {
      File(dirPath).mkdirs()
    }
    return File(dirPath + fileName + ".apk")
  }

  fun isWifiConnected(appContext: Context): Boolean {
    // The safe cast yields null when the service is missing, and both branches then return false.
    val connectivityManager =
      appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    // Below API 23 this checks whether a Wi-Fi network is connected. From API 23 on it checks the
    // active network's transport.
    return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      val wifiNetworkInfo = connectivityManager?.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
      wifiNetworkInfo != null && wifiNetworkInfo.isConnected
    } else {
      connectivityManager?.let {
        it.activeNetwork?.let { network ->
          val networkCapabilities = it.getNetworkCapabilities(network) ?: return false
          if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return true
        }
      }
      false
    }
  }
}
