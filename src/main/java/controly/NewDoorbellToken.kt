package controly

import java.security.SecureRandom
import java.util.Base64

/** A fresh secret for the doorbell link: 24 random bytes as URL-safe text, 32 characters. */
fun newDoorbellToken(): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also { SecureRandom().nextBytes(it) })
