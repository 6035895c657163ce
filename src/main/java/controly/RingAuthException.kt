/*
 * An Exception subclass that carries only its message string.
 */
package controly

class RingAuthException(message: String) : Exception(message)
