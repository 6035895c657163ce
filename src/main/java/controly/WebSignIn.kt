package controly

import java.security.MessageDigest

/**
 * Digest sign-in for the web panel: builds the Authorization header answering a 401's
 * challenges, falling back to Basic when no Digest challenge is offered.
 */
object WebSignIn {
    /** Hex MD5 of a string, the hash Digest authentication uses. */
    private fun md5(s: String): String =
        MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun base64(bytes: ByteArray): String = Base64Text.of(bytes)

    /**
     * Build the value for an Authorization header answering [challenges] -- the
     * WWW-Authenticate values a 401 carried -- or null if they offer nothing we speak.
     *
     * The server's nonce is echoed back; [cnonce] is the client nonce used when the
     * challenge asks for qop=auth.
     */
    fun answer(
        challenges: List<String>,
        method: String,
        uri: String,
        user: String,
        password: String,
        cnonce: String = "0a4f113b"
    ): String? {
        // Digest is preferred when both schemes are offered. Basic sends user:password in Base64,
        // and null is returned when neither scheme appears.
        val digest = challenges.firstOrNull { it.trim().startsWith("Digest", ignoreCase = true) }
            ?: return if (challenges.any { it.trim().startsWith("Basic", ignoreCase = true) })
                "Basic " + base64("$user:$password".toByteArray()) else null
        // A value may be quoted (group 2) or a bare token (group 3). Names are lowercased so that
        // "Realm" and "realm" match alike.
        val params = Regex("""(\w+)=(?:"([^"]*)"|([^,\s]+))""").findAll(digest).associate {
            it.groupValues[1].lowercase() to (if (it.groupValues[2].isNotEmpty()) it.groupValues[2]
                                              else it.groupValues[3])
        }
        val realm = params["realm"] ?: ""
        // A Digest challenge without a nonce cannot be answered.
        val nonce = params["nonce"] ?: return null
        // Only "auth" is taken. A challenge offering just "auth-int" leaves qop null and gets the
        // form without nc or cnonce.
        val qop = params["qop"]?.split(',')?.map { it.trim() }?.firstOrNull { it == "auth" }
        val ha1 = md5("$user:$realm:$password")
        val ha2 = md5("$method:$uri")
        // The nc here must match the nc=00000001 sent in the header.
        val response = if (qop == null) md5("$ha1:$nonce:$ha2")
                       else md5("$ha1:$nonce:00000001:$cnonce:$qop:$ha2")
        return buildString {
            append("""Digest username="$user", realm="$realm", nonce="$nonce", uri="$uri", """)
            append("response=\"$response\"")
            if (qop != null) append(", qop=$qop, nc=00000001, cnonce=\"$cnonce\"")
            params["opaque"]?.let { append(", opaque=\"$it\"") }
        }
    }
}
