/*
 * Reads the device position through Android's LocationManager in three ways: a cached last-known
 * fix, a one-shot suspending request with a timeout, and a one-shot suspending request without
 * one. All three pick a provider the same way. They call getBestProvider with the shared criteria,
 * limited to enabled providers, and replace a null, empty or passive result with the network
 * provider. getCurrentPosition and getLastKnownPosition return a 0,0 location instead of failing,
 * while requestCurrentPosition resumes with the first reported fix or ends by cancellation.
 */
package app.location2

import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.util.Log
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

object LocationManagerUtils {
    val TAG = "LocationManagerUtils"

    /**
     * True when either the network or the GPS provider is enabled; other providers are not
     * checked.
     */
    fun isLocationEnabled(mLocationManager: LocationManager): Boolean {
        return mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || mLocationManager.isProviderEnabled(
            LocationManager.GPS_PROVIDER
        )
    }

    /**
     * Fallback returned by getCurrentPosition and getLastKnownPosition, tagged with the network
     * provider name.
     */
    fun getZeroLocation(): Location {
        val location = Location(LocationManager.NETWORK_PROVIDER)
        location.longitude = 0.0
        location.latitude = 0.0
        return location
    }

    /**
     * Suspendable current location request.
     * Uses a temporary LocationListener via requestLocationUpdates and removes it after completion or timeout.
     * Falls back to a zero location on any error.
     */
    suspend fun getCurrentPosition(mLocationManager: LocationManager, timeout: Long): Location {
        // Declared outside withTimeout so the catch block can unregister the listener; it is still
        // null if the failure happened before registration.
        var listener: LocationListener? = null
        return try {
            // When time runs out, withTimeout cancels the block and throws
            // TimeoutCancellationException, which the catch turns into the zero location. No
            // invokeOnCancellation handler is set here, so unregistering on timeout depends on
            // that catch.
            withTimeout(timeout) {
                suspendCancellableCoroutine { cont ->
                    val provider = mLocationManager.getBestProvider(getCriteria(), true)
                        .takeIf { !it.isNullOrEmpty() && it != LocationManager.PASSIVE_PROVIDER }
                        ?: LocationManager.NETWORK_PROVIDER
                    Log.d(TAG, "getCurrentPosition:bestProvider:$provider")
                    val locationListener = OneShotLocationListener(cont, mLocationManager)
                    listener = locationListener
                    // With minTime 1000 ms and minDistance 0, updates may arrive every second;
                    // OneShotLocationListener removes itself after the first.
                    mLocationManager.requestLocationUpdates(provider, 1000L, 0f, locationListener)
                }
            }
        } catch (e: Exception) {
            try {
                // Guarded separately so that a failing removeUpdates cannot replace the
                // zero-location result.
                listener?.let { mLocationManager.removeUpdates(it) }
            } catch (removeError: Exception) {
                Log.d(TAG, "getCurrentPosition:removeUpdate:${removeError.message}")
            }
            Log.d(TAG, "getCurrentPosition:onError:${e.message}")
            getZeroLocation()
        }
    }


    /**
     * Suspends until the best available provider reports a location.
     */
    suspend fun requestCurrentPosition(mLocationManager: LocationManager): Location? =
        suspendCancellableCoroutine { cont ->
            val provider = mLocationManager.getBestProvider(getCriteria(), true)
                .takeIf { !it.isNullOrEmpty() && it != LocationManager.PASSIVE_PROVIDER }
                ?: LocationManager.NETWORK_PROVIDER
            Log.d(TAG, "getCurrentPosition:bestProvider:$provider")

            val locationListener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    Log.d(TAG, "getCurrentPosition:onCompete:${location.latitude},${location.longitude}")
                    if (cont.isActive) cont.resume(location)
                    mLocationManager.removeUpdates(this)
                }
                override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) {
                    Log.d(TAG, "getCurrentPosition:onStatusChanged")
                }
            }
            mLocationManager.requestLocationUpdates(provider, 1000L, 0f, locationListener)
            // Unregisters the listener if the caller is cancelled before a fix arrives; without
            // it, the listener would keep receiving updates.
            cont.invokeOnCancellation { mLocationManager.removeUpdates(locationListener) }
        }

    /**
     * Resumes the continuation with the first location, then unregisters itself. The isActive
     * check stops a later update, or one arriving after the timeout cancelled the continuation,
     * from resuming a second time.
     */
    class OneShotLocationListener(
        private val cont: CancellableContinuation<Location>,
        private val manager: LocationManager
    ) : LocationListener {
        override fun onLocationChanged(location: Location) {
            Log.d(TAG, "getCurrentPosition:onCompete:${location.latitude},${location.longitude}")
            if (cont.isActive) {
                cont.resume(location)
                manager.removeUpdates(this)
            }
        }

        /**
         * onStatusChanged is deprecated in LocationListener; this override only logs.
         */
        @Suppress("DEPRECATION")
        override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) {
            Log.d(TAG, "getCurrentPosition:onStatusChanged")
        }
    }

    fun getLastKnownPosition(mLocationManager: LocationManager): Location {
        val provider = mLocationManager.getBestProvider(getCriteria(), true)
            .takeIf { !it.isNullOrEmpty() && it != LocationManager.PASSIVE_PROVIDER }
            ?: LocationManager.NETWORK_PROVIDER
        // Returns the provider's cached fix without requesting a new one; if there is no cached
        // fix, the zero location is returned.
        return mLocationManager.getLastKnownLocation(provider) ?: getZeroLocation()
    }

    /**
     * Asks for fine accuracy, allows high power and cost, and requires no altitude, bearing or
     * speed; getBestProvider matches the enabled providers against these settings.
     */
    private fun getCriteria(): Criteria {
        val c = Criteria()
        c.accuracy = Criteria.ACCURACY_FINE
        c.isAltitudeRequired = false
        c.isBearingRequired = false
        c.isCostAllowed = true
        c.powerRequirement = Criteria.POWER_HIGH
        c.isSpeedRequired = false
        return c
    }
}
