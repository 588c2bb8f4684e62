/*
 * Wraps Google Play services fused-location Tasks in suspend functions so callers get a plain
 * result and not a callback. checkFusedLocationProviderAvailable gives a Boolean, and any failure
 * or timeout becomes false. getCurrentLocation and getLastLocation give a Location, and a null
 * result or failed Task becomes the 0.0, 0.0 defaultLocation. Each function bridges callbacks
 * through suspendCancellableCoroutine. Most listeners resume only while the continuation is still
 * active, so a listener that fires after cancellation or after another one has resumed does
 * nothing. The caller must already hold location permission, since the lint check for it is
 * suppressed.
 */
package app.location2

import android.annotation.SuppressLint
import android.location.Location
import android.location.LocationManager
import android.util.Log
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.OnTokenCanceledListener
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

object FusedLocationUtils {
    val tag: String = "FusedLocationUtils"

    // Fallback location (0.0, 0.0) used when no real location could be obtained
    private val defaultLocation: Location
        get() {
            // A new instance is built on every access, so a caller that changes the returned
            // fallback does not affect later ones.
            val location: Location = Location(LocationManager.NETWORK_PROVIDER)
            location.longitude = 0.0
            location.latitude = 0.0
            return location
        }

    /**
     * Rebuilt on each access. The request expires 1000 ms after it starts, and a cached fix up to
     * 5000 ms old may be returned in place of a fresh high-accuracy one.
     */
    private val locationRequest: CurrentLocationRequest
        get() {
            return CurrentLocationRequest.Builder().setDurationMillis(1000)
                .setMaxUpdateAgeMillis(5000)
                .setPriority(Priority.PRIORITY_HIGH_ACCURACY).build()
        }

    // Fused LocationProvider is available or not; a timeout or any failure yields false
    suspend fun checkFusedLocationProviderAvailable(fusedLocationProviderClient: FusedLocationProviderClient): Boolean {
        return try {
            // If neither listener fires within 1000 ms, withTimeout throws
            // TimeoutCancellationException, and the catch below turns it into false.
            withTimeout(1000) {
                suspendCancellableCoroutine<Boolean> { continuation ->
                    fusedLocationProviderClient.locationAvailability
                        .addOnFailureListener(object : OnFailureListener {
                            override fun onFailure(exception: Exception) {
                                Log.d(
                                    tag,
                                    "locationAvailability:addOnFailureListener:" + exception.message
                                )
                                // After the timeout has cancelled the continuation, a late
                                // callback must not resume it, so the isActive check drops that
                                // callback.
                                if (continuation.isActive) {
                                    continuation.resume(false)
                                }
                            }
                        }).addOnSuccessListener(ListenerFunctionAdapter { locationAvailability: LocationAvailability ->
                            Log.d(
                                tag,
                                "locationAvailability:addOnSuccessListener:" + locationAvailability.isLocationAvailable
                            )
                            if (continuation.isActive) {
                                continuation.resume(locationAvailability.isLocationAvailable)
                            }
                        })
                }
            }
        } catch (e: Exception) {
            // Any exception thrown inside the try, including the timeout, ends here as false.
            false
        }
    }


    @SuppressLint("MissingPermission")
    suspend fun getCurrentLocation(fusedLocationProviderClient: FusedLocationProviderClient): Location {
        // No timeout applies here, so the call stays suspended until the success, failure or
        // canceled listener fires, or until the calling coroutine is cancelled.
        return suspendCancellableCoroutine { continuation ->
            fusedLocationProviderClient.getCurrentLocation(locationRequest,
                object : CancellationToken() {
                    override fun onCanceledRequested(listener: OnTokenCanceledListener): CancellationToken {
                        return CancellationTokenSource().token
                    }

                    override fun isCancellationRequested(): Boolean {
                        return false
                    }
                }).addOnSuccessListener(ListenerFunctionAdapter { locationResult: Location? ->
                if (continuation.isActive) {
                    Log.d(tag, "current location success:$locationResult")
                    // The Task can succeed with null when no fix could be obtained, and that case
                    // falls back to defaultLocation instead of failing.
                    if (locationResult != null) continuation.resume(
                        locationResult
                    )
                    else continuation.resume(defaultLocation)
                }
            }).addOnFailureListener(object : OnFailureListener {
                override fun onFailure(exception: Exception) {
                    Log.d(tag, "current location fail:$exception")
                    if (continuation.isActive) {
                        // A failed request is turned into the fallback location, so the caller
                        // can't tell it apart from a real fix at 0.0, 0.0 by the value alone.
                        continuation.resume(defaultLocation)
                    }
                }
            }).addOnCanceledListener(object : OnCanceledListener {
                override fun onCanceled() {
                    Log.d(tag, "current location cancel:")
                    if (continuation.isActive) {
                        continuation.resume(defaultLocation)
                    }
                }
            })
        }
    }

    @SuppressLint("MissingPermission")
    suspend fun getLastLocation(fusedLocationProviderClient: FusedLocationProviderClient): Location {
        // getLastLocation reads the last cached fix without requesting a new one, so its success
        // value may be null, and null becomes defaultLocation.
        return suspendCancellableCoroutine { continuation ->
            fusedLocationProviderClient.getLastLocation()
                .addOnSuccessListener(ListenerFunctionAdapter { locationResult: Location? ->
                    if (continuation.isActive) {
                        Log.d(tag, "current location success:$locationResult")
                        if (locationResult != null) continuation.resume(
                            locationResult
                        )
                        else continuation.resume(defaultLocation)
                    }
                }).addOnFailureListener(object : OnFailureListener {
                    override fun onFailure(exception: Exception) {
                        continuation.resume(defaultLocation)
                    }
                })
        }
    }


    /**
     * Lets a Kotlin lambda be passed wherever an OnSuccessListener<T> is expected, and forwards
     * each onSuccess value to that lambda.
     */
    private class ListenerFunctionAdapter<T>(private val function: (T) -> Unit) :
        OnSuccessListener<T> {
        override fun onSuccess(t: T) {
            function(t)
        }
    }
}
