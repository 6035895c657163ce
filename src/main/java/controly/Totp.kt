package controly

import java.nio.ByteBuffer
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Two-step codes from an authenticator app (RFC 6238: SHA-1, six digits, 30 seconds). */
object Totp {
    private const val STEP_SECONDS = 30L

    /**
     * The 30-second step that [code] matches for the Base32 [secret], allowing one step of
     * clock drift either way, or null. A step at or before [last] was already used, so it is
     * refused: a code works once.
     */
    fun matching(secret: String, code: String, last: Long, now: Long = System.currentTimeMillis()): Long? {
        val key = base32(secret) ?: return null
        val typed = code.filter { !it.isWhitespace() }
        if (!typed.matches(Regex("[0-9]{6}"))) return null
        val step = now / 1000 / STEP_SECONDS
        return (step - 1..step + 1).firstOrNull {
            it > last && MessageDigest.isEqual(codeAt(key, it).toByteArray(), typed.toByteArray())
        }
    }

    /** The six-digit code for one step. */
    internal fun codeAt(key: ByteArray, step: Long): String {
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }
        val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array())
        val at = hash.last().toInt() and 0x0f
        val value = ((hash[at].toInt() and 0x7f) shl 24) or ((hash[at + 1].toInt() and 0xff) shl 16) or
            ((hash[at + 2].toInt() and 0xff) shl 8) or (hash[at + 3].toInt() and 0xff)
        return "%06d".format(value % 1_000_000)
    }

    /** Base32 (RFC 4648) as authenticator apps show it; spaces, dashes and padding ignored. */
    internal fun base32(text: String): ByteArray? {
        val clean = text.uppercase().filter { it !in " -=" }
        if (clean.isEmpty()) return null
        val out = java.io.ByteArrayOutputStream()
        var buffer = 0
        var bits = 0
        for (c in clean) {
            val v = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c)
            if (v < 0) return null
            buffer = (buffer shl 5) or v
            bits += 5
            if (bits >= 8) {
                bits -= 8
                out.write((buffer shr bits) and 0xff)
            }
        }
        return out.toByteArray()
    }
}
