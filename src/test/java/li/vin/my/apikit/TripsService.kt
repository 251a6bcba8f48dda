/*
 * Test service listing a driver's trips through TripsAPI with the stored driver id and cookies.
 * since and until default to empty, limit to 20 and sortDir to desc.
 */
package li.vin.my.apikit

import li.vin.my.apikit.api.TripsAPI
import li.vin.my.apikit.models.Trips
import li.vin.my.apikit.network.BaseService

class TripsService(private val url: String, private val since: String = "", private val until: String = "",
                   private val limit: Long = 20, private val sortDir: String = "desc") : BaseService<Trips>() {
    override fun createCall() {
        call = createService(TripsAPI::class.java, url).getTrips(getDriverId(), since, limit, until, sortDir, getCookies())
    }
}
