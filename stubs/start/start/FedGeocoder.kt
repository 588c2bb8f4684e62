// Stand-in for the device's geocoder: Geocoder answers with the address the start or a test feeds.
package start

import android.location.Address
import android.location.Geocoder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Geocoder::class)
class FedGeocoder {
    companion object {
        var address: Address? = null
    }

    @Implementation
    protected fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int) = listOfNotNull(address)
}
