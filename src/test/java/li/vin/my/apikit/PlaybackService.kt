/*
 * Test service that asks TripsAPI for a trip's playback from since onward. It passes the stored
 * token both to createService and as a call argument.
 */
package li.vin.my.apikit

import li.vin.my.apikit.api.TripsAPI
import li.vin.my.apikit.models.TripsData
import li.vin.my.apikit.network.BaseService

class PlaybackService(private val url: String, private val tripId: String, private val since: Long = 0) : BaseService<TripsData>() {
    override fun createCall() {
        call = createService(TripsAPI::class.java, url, getAuthToken()).getTripPlayBack(tripId, since, getAuthToken())
    }
}
