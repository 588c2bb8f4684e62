/*
 * Drives the location_plugin channel of a Robolectric-built activity and checks each answer
 * against the shadowed LocationManager. Positions are injected with simulateLocation. The main
 * looper is run by idle or moved on by later, so queued replies and timeouts fire without real
 * waiting. The tests fix the reply shapes: coordinates come back as strings, and a request that
 * gets no position ends after 5000 ms with zeros. Listeners are removed once a request ends.
 * FedGeocoder is installed as a shadow, and covertAddress answers whatever its address field
 * holds.
 */
package app.location

import android.content.Context
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.os.Looper
import android.provider.Settings
import com.obreno.jmsdrive.mexico_car_app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import start.FedGeocoder
import testing.call
import testing.idle
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FedGeocoder::class])
class LocationPluginTest {
    /**
     * setup() takes the activity through create, start and resume, so what it registers while
     * starting is in place before the first call.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Shadow of the activity's own LocationManager, used to switch providers, inject positions and
     * inspect listeners.
     */
    private val manager = shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    /**
     * The coordinates 31.23 and 121.47 are expected back as the strings "31.23" and "121.47".
     */
    private fun fix(provider: String) = Location(provider).apply { latitude = 31.23; longitude = 121.47 }
    /**
     * Moves the main looper's clock forward by ms and runs everything due by then. This is how the
     * 5000 ms timeout is reached.
     */
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun getLocationAnswersTheFixAsStringsAndZeroWithoutOne() {
        // The reply stays open until a position is delivered to the listener this call registered.
        // idle then runs the queued answer.
        val reply = activity.call("location_plugin", "getLocation")
        manager.simulateLocation(fix(GPS_PROVIDER))
        idle()
        assertEquals(mapOf("latitude" to "31.23", "longitude" to "121.47"), reply.value)

        // With no position injected, this request is answered only at 5000 ms, with both
        // coordinates as "0.0".
        val none = activity.call("location_plugin", "getLocation")
        later(5000)
        assertEquals(mapOf("latitude" to "0.0", "longitude" to "0.0"), none.value)
    }

    @Test
    fun covertAddressAnswersTheGeocodersAddress() {
        FedGeocoder.address = Address(Locale.US).apply { setAddressLine(0, "1 Harbour Road, Shanghai") }
        val reply = activity.call("location_plugin", "covertAddress", hashMapOf("latitude" to 31.23, "longitude" to 121.47))
        // Polls for up to 200 rounds of 10 ms and runs the main looper each round, so an answer
        // posted from elsewhere gets delivered.
        for (i in 0 until 200) if (!reply.done) { Thread.sleep(10); idle() }
        assertEquals("1 Harbour Road, Shanghai", reply.value)
        // The reply must be delivered on the main looper's thread.
        assertEquals(Looper.getMainLooper().thread, reply.thread)
    }

    @Test
    fun locationStatusSettingsAndRepeat() {
        // The status follows the manager's enabled flag: true at first, false once location is
        // switched off.
        assertEquals(true, activity.call("location_plugin", "locationServiceStatus").value)
        manager.setLocationEnabled(false)
        assertEquals(false, activity.call("location_plugin", "locationServiceStatus").value)

        assertTrue(activity.call("location_plugin", "openLocationSettings").done)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        manager.setLocationEnabled(true)
        // repeatLocation answers at once and leaves exactly one GPS listener, which the next
        // delivered position removes.
        assertTrue(activity.call("location_plugin", "repeatLocation").done)
        assertEquals(1, manager.getLocationUpdateListeners(GPS_PROVIDER).size)
        manager.simulateLocation(fix(GPS_PROVIDER))
        idle()
        assertTrue(manager.locationUpdateListeners.isEmpty())
        assertTrue(activity.call("location_plugin", "noSuchMethod").notImplemented)
    }

    @Test
    fun theBestEnabledProviderIsAskedAndNetworkWhenNoneIs() {
        // With GPS off, the request goes to the network provider. With network off too, the next
        // request still registers there.
        manager.setProviderEnabled(GPS_PROVIDER, false)
        val reply = activity.call("location_plugin", "getLocation")
        assertEquals(1, manager.getLocationUpdateListeners(NETWORK_PROVIDER).size)
        manager.simulateLocation(fix(NETWORK_PROVIDER))
        idle()
        assertEquals("31.23", (reply.value as Map<*, *>)["latitude"])

        manager.setProviderEnabled(NETWORK_PROVIDER, false)
        activity.call("location_plugin", "getLocation")
        assertEquals(1, manager.getLocationUpdateListeners(NETWORK_PROVIDER).size)
    }

    @Test
    fun aRequestWithoutAFixEndsAfterTheTimeoutAndStopsListening() {
        val reply = activity.call("location_plugin", "getLocation")
        // At 4900 ms the request is still open. The next 100 ms reaches 5000, which answers it and
        // drops its listener.
        later(4900)
        assertFalse(reply.done)
        later(100)
        assertTrue(reply.done)
        assertTrue(manager.locationUpdateListeners.isEmpty())

        // repeatLocation with no position also gives up its listener at 5000 ms.
        activity.call("location_plugin", "repeatLocation")
        later(5000)
        assertTrue(manager.locationUpdateListeners.isEmpty())
    }
}
