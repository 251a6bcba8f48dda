/*
 * Turns an HTTP status into a fixed text: four named client codes, any 5xx as a server error,
 * anything else with the code itself. For example, 503 gives "Server error" and 418 gives "Request
 * failed with code 418".
 */
package li.vin.my.apikit.errors

data class GenericError(val message: String = "") {
    companion object {
        fun getErrorMessage(code: Int): String {
            return when (code) {
                400 -> "Bad request"
                401 -> "Unauthorized"
                403 -> "Forbidden"
                404 -> "Not found"
                in 500..599 -> "Server error"
                else -> "Request failed with code $code"
            }
        }
    }
}
