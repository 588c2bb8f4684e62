/*
 * A Flutter plugin on the location_plugin channel that answers location calls through the current
 * Activity, which the ActivityAware callbacks set and clear. As a ViewModel it runs lookups in
 * viewModelScope and replies when each coroutine finishes. Every method that needs the Activity
 * replies null, or false for locationServiceStatus, when none is attached. repeatLocation and
 * openLocationSettings reply without waiting for their work.
 */
package app.location

import android.app.Activity
import android.content.Context
import android.location.LocationManager
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import app.location2.LocationManagerUtils
import app.location2.LocationUtils

/** LocationPlugin */
class LocationPlugin : ViewModel(), FlutterPlugin, MethodCallHandler, ActivityAware {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel

  /**
   * Null before onAttachedToActivity and after either detach callback, so each handler checks it
   * before use.
   */
  var activity: Activity? = null

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "getLocation" -> getCurrentLocation(result)
      "covertAddress" -> covertAddress(call.arguments, result)
      "repeatLocation" -> {
          if (activity != null) {
            val locationManager = activity!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // The position request runs with LocationUtils.TIMEOUT as its limit, and its result is
            // discarded; the reply below is sent without waiting for it.
            viewModelScope.launch {
              withTimeoutOrNull(LocationUtils.TIMEOUT) { LocationManagerUtils.requestCurrentPosition(locationManager) }
            }
          }
          result.success(null)
      }
      "locationServiceStatus" -> result.success(if (activity != null) LocationUtils.isLocationEnabled(activity!!) else false)
      "openLocationSettings" -> {
        if (activity != null) {
            LocationUtils.openLocationSettings(activity!!)
        }
        result.success(null)
      }
      else -> {
        result.notImplemented()
      }
    }
  }

  fun getCurrentLocation(result: Result) {
    if (activity != null) {
      viewModelScope.launch {
        val location = LocationUtils.getCurrentPosition(activity!!)
        // Coordinates go back as strings, so a latitude of 51.5 arrives in Dart as "51.5".
        val data = HashMap<String, String>()
        data["latitude"] = location.latitude.toString()
        data["longitude"] = location.longitude.toString()
        result.success(data)
      }
    } else {
      result.success(null)
    }
  }

  fun covertAddress(argument: Any, result: Result) {
    if (activity != null) {
      viewModelScope.launch {
        // The arguments must be a map whose latitude and longitude values parse as doubles after
        // toString, so both 12.34 and "12.34" work.
        val locationInfo = argument as HashMap<*, *>
        // The address lookup runs off the main thread, and its reply is sent on the main thread.
        val address = withContext(Dispatchers.Default) {
          LocationUtils.getAddress(activity!!, locationInfo["latitude"].toString().toDouble(), locationInfo["longitude"].toString().toDouble())
        }
        result.success(address)
      }
    } else {
      result.success(null)
    }
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // Dart code must use the same channel name to reach this handler.
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "location_plugin")
    channel.setMethodCallHandler(this)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Removes this handler from the channel so that calls from the detached engine are no longer
    // dispatched here.
    channel.setMethodCallHandler(null)
  }

    /**
     * A configuration change clears the Activity, and onReattachedToActivityForConfigChanges sets
     * it again. Calls that arrive in between get null or false replies.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        Log.e("DemowebviewpluginPlugin", "onDetachedFromActivityForConfigChanges--->")
        activity = null
    }

    override fun onDetachedFromActivity() {
        Log.e("DemowebviewpluginPlugin", "onDetachedFromActivity--->")
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        Log.e("DemowebviewpluginPlugin", "onReattachedToActivityForConfigChanges--->")
        activity = binding.activity
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }
}
