package app.location2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import android.util.Log
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.withTimeoutOrNull

object LocationUtils {
    val TAG = "LocationUtils"

    // How long a current position may take before the zero location is returned
    const val TIMEOUT = 5000L

    /**
     * Current position: the fused provider where Google Play services are available and can
     * locate, Android's LocationManager otherwise. The zero location when no fix comes in time.
     */
    suspend fun getCurrentPosition(activity: Activity): Location {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
            val client = LocationServices.getFusedLocationProviderClient(activity)
            if (FusedLocationUtils.checkFusedLocationProviderAvailable(client)) {
                return withTimeoutOrNull(TIMEOUT) { FusedLocationUtils.getCurrentLocation(client) }
                    ?: LocationManagerUtils.getZeroLocation()
            }
        }
        Log.d(TAG, "getCurrentPosition:LocationManager")
        return LocationManagerUtils.getCurrentPosition(locationManager(activity), TIMEOUT)
    }

    fun isLocationEnabled(context: Context): Boolean =
        LocationManagerUtils.isLocationEnabled(locationManager(context))

    fun openLocationSettings(activity: Activity) {
        activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }

    /**
     * The address text at these coordinates, or "" when the Geocoder finds none or fails.
     * Blocks on the Geocoder, so call it off the main thread.
     */
    @Suppress("DEPRECATION")
    fun getAddress(activity: Activity, latitude: Double, longitude: Double): String {
        return try {
            Geocoder(activity).getFromLocation(latitude, longitude, 1)
                ?.firstOrNull()?.getAddressLine(0) ?: ""
        } catch (e: Exception) {
            Log.d(TAG, "getAddress:onError:${e.message}")
            ""
        }
    }

    private fun locationManager(context: Context) =
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
}
