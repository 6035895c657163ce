/*
 * Raised when a Ring request fails, carrying a readable message.
 */
package controly

class RingException(message: String) : Exception(message)
