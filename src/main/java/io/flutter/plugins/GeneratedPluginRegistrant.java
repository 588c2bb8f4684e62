/*
 * Adds scan_plugin, location_plugin and jtwebviewplugin to the engine in that order, each in its
 * own try block. A plugin whose construction or registration throws an Exception is logged under
 * TAG and skipped, while the rest are still added. Anything thrown that is not an Exception still
 * propagates.
 */
package io.flutter.plugins;

import android.util.Log;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers every plugin of this app with the engine, as Flutter's tooling writes it.
 */
@Keep
public final class GeneratedPluginRegistrant {
  private static final String TAG = "GeneratedPluginRegistrant";

  public static void registerWith(@NonNull FlutterEngine flutterEngine) {
    try {
      flutterEngine.getPlugins().add(new capture.ScanPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin scan_plugin, capture.ScanPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new app.location.LocationPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin location_plugin, app.location.LocationPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new jt.webview.plugin.WebViewPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin jtwebviewplugin, jt.webview.plugin.WebViewPlugin", e);
    }
  }
}
