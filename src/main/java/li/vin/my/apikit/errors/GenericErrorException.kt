/*
 * Exception that carries only the message it is given.
 */
package li.vin.my.apikit.errors

class GenericErrorException(message: String) : Exception(message)
