/*
 * Holds the Plex settings; ready needs only server and token.
 */
package controly

class PlexConfig(val server: String, val token: String, val clientId: String) {
    val ready get() = server.isNotBlank() && token.isNotBlank()
}
