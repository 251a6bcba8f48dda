/*
 * A trip list reply; each trip's start and stop stay as received strings.
 */
package li.vin.my.apikit.models

data class Trips(val trips: List<Trip>)

data class Trip(val id: String, val start: String, val stop: String)
