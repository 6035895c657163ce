/*
 * An Exception subclass carrying only a message string, never a cause.
 */
package controly

class IptvException(message: String) : Exception(message)
