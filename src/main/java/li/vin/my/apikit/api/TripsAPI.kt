/*
 * Declares the Retrofit endpoints for listing trips and fetching trip playback. The trip listings
 * are scoped by device or by driver, paged with since, until, limit and sortDir, and authenticated
 * with a Cookie header. Playback is fetched per trip from a v2 or a v3 path and authenticated with
 * an Authorization header. Each method returns an unexecuted Call that must be executed or
 * enqueued.
 */
package li.vin.my.apikit.api

import li.vin.my.apikit.models.Trips
import li.vin.my.apikit.models.TripsData
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path
import retrofit2.http.Query

interface TripsAPI {
    @GET("/api/v1/devices/{deviceId}/trips")
    fun getTripsDeprecated(
        @Path("deviceId") deviceId:String, @Query("since") since: String,
        @Query("limit") limit:Long, @Query("until") until: String,
        @Query("sortDir") sort: String,
        @Header("Cookie") sessionCookie: String): Call<Trips>

    @GET("/api/v1/drivers/{driverId}/trips")
    fun getTrips(
        @Path("driverId") driverId:String, @Query("since") since: String,
        @Query("limit") limit:Long, @Query("until") until: String,
        @Query("sortDir") sort: String,
        @Header("Cookie") sessionCookie: String): Call<Trips>


    @GET("/api/v2/trips/{tripId}/playback")
    fun getTripPlayBack(@Path("tripId") tripId:String,
                        @Header("Authorization") auth: String): Call<TripsData>

    @GET("/api/v2/trips/{tripId}/playback")
    fun getTripPlayBack(@Path("tripId") tripId:String, @Query("since") since: Long,
                        @Header("Authorization") auth: String): Call<TripsData>

    @GET("/api/v3/trips/{tripId}/playback")
    fun getV3TripPlayBack(@Path("tripId") tripId:String,
                          @Header("Authorization") auth: String): Call<TripsData>

    @GET("/api/v3/trips/{tripId}/playback")
    fun getV3TripPlayBack(@Path("tripId") tripId:String, @Query("since") since: Long,
                          @Header("Authorization") auth: String): Call<TripsData>
}
