package controly

import java.util.concurrent.ConcurrentHashMap

/**
 * Connected phones, by the token in their "phone" cookie. A session lasts while its phone
 * stays paired; unpairing ends it at the next request.
 */
class PhoneSessions {
    private val live = ConcurrentHashMap<String, String>()

    /** A new session for the paired phone [id]; the token goes in the cookie. */
    fun start(id: String): String = randomHex(32).also { live[it] = id }

    /** Whether [token] belongs to a session whose phone is still in [book]. */
    fun good(token: String?, book: PhoneBook): Boolean {
        val id = live[token ?: return false] ?: return false
        if (book.has(id)) return true
        live.remove(token)
        return false
    }

    companion object {
        /** The "phone" cookie's value from a Cookie header, or null. */
        fun fromCookies(header: String): String? =
            header.split(';').map { it.trim() }
                .firstOrNull { it.startsWith("phone=") }
                ?.substringAfter('=')?.takeIf { it.isNotEmpty() }
    }
}
