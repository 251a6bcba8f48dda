/*
 * Carries the server's message; the tests expect it for HTTP 404.
 */
package li.vin.my.apikit.errors

class DataNotFoundException(message: String) : Exception(message)
