/*
 * A session known only by its id, kept as JSON by AuthSettings.
 */
package li.vin.my.apikit.models

data class Session(val id: String)
