/*
 * Carries no message; the tests expect it for an HTTP 409 reply.
 */
package li.vin.my.apikit.errors

class ConflictException : Exception()
