package controly

import java.net.URLEncoder

/**
 * A camera and the addresses of its streams.
 */
data class Camera(
    val id: String,
    val name: String,
    val host: String,
    val user: String,
    val password: String,
    val main: String,          // full-quality stream
    val small: String = "",    // reduced stream for the grid; falls back to main
    val snapshot: String = ""  // still-image URL
) {
    /** Small stream for the multi-view grid, main otherwise. Credentials embedded. */
    fun playAddress(inGrid: Boolean): String {
        // An empty small stream falls back to main, even in the grid.
        val url = if (inGrid && small.isNotEmpty()) small else main
        if (user.isEmpty()) return url
        val scheme = url.substringBefore("://")
        return "$scheme://${enc(user)}:${enc(password)}@${url.substringAfter("://")}"
    }

    /**
     * URLEncoder turns spaces into "+", which means a space only in form data. Reserved characters
     * such as ":" and "@" are percent-encoded so they can't split the credentials.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
}
