/*
 * Exception subclass that carries only a message string, with no cause.
 */
package controly

class TapoException(message: String) : Exception(message)
