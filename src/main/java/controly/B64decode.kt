package controly

import java.util.Base64

/**
 * Base64 text to bytes, read with either alphabet and with or without padding, since the built-in
 * key is standard Base64 and signed tokens may be URL-safe.
 */
fun b64decode(text: String): ByteArray {
    val plain = text.trim().replace('-', '+').replace('_', '/').trimEnd('=')
    return Base64.getDecoder().decode(plain + "=".repeat((4 - plain.length % 4) % 4))
}
