package controly

import java.security.MessageDigest

/**
 * A free channel: its name, stream url, logo and group, plus the optional user-agent,
 * referrer and guide id that go with the stream.
 */
data class FreeChannel(
    val name: String,
    val url: String,
    val logo: String,
    val group: String,
    val agent: String = "",
    val referrer: String = "",
    val guideId: String = "",
) {
    /** A stable key derived from a SHA-1 hash of its url. */
    val key: String
        get() = "free:" + MessageDigest.getInstance("SHA-1").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }.take(20)
}
