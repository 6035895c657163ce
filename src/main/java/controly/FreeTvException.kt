/*
 * An exception type that carries only a message.
 */
package controly

class FreeTvException(message: String) : Exception(message)
