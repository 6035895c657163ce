/*
 * Declares an exception type that carries only a message string.
 */
package controly

class StoryException(message: String) : Exception(message)
