/*
 * An Exception subclass that adds nothing but its message string.
 */
package controly

class RestoreException(message: String) : Exception(message)
