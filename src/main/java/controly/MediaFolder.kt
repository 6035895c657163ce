/*
 * Immutable value pairing a name and path with optional user and secret strings, both empty by
 * default.
 */
package controly

data class MediaFolder(val name: String, val path: String, val user: String = "", val secret: String = "")
