/*
 * A vehicle's id and name, kept as JSON by AuthSettings.
 */
package li.vin.my.apikit.models

data class LatestVehicle(val id: String, val name: String)
