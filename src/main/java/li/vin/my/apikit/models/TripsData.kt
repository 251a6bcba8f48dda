/*
 * A trip's playback points, each a timestamp with latitude and longitude.
 */
package li.vin.my.apikit.models

data class TripsData(val tripId: String, val points: List<TripPoint>)

data class TripPoint(val timestamp: Long, val latitude: Double, val longitude: Double)
