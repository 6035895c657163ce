package controly

import java.net.URLEncoder
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Two-step codes from an authenticator app (RFC 6238: SHA-1, six digits, 30 seconds). */
object Totp {
    private const val STEP_SECONDS = 30L
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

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

    /** A new random secret of 160 bits, in Base32 as authenticator apps take it. */
    fun newSecret(): String {
        val bytes = ByteArray(20).also { SecureRandom().nextBytes(it) }
        val out = StringBuilder()
        var buffer = 0
        var bits = 0
        for (b in bytes) {
            buffer = (buffer shl 8) or (b.toInt() and 0xff)
            bits += 8
            while (bits >= 5) {
                bits -= 5
                out.append(ALPHABET[(buffer shr bits) and 31])
            }
            buffer = buffer and ((1 shl bits) - 1)
        }
        return out.toString()
    }

    /** The address that an authenticator app reads from a QR code, naming the secret's [account]. */
    fun link(secret: String, account: String): String =
        "otpauth://totp/Controly%20TV:" + URLEncoder.encode(account, "UTF-8").replace("+", "%20") +
            "?secret=$secret&issuer=Controly%20TV"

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
            val v = ALPHABET.indexOf(c)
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
