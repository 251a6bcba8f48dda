/*
 * Models an error body as a single message text.
 */
package li.vin.my.apikit.errors

data class ErrorMessage(val message: String = "")
