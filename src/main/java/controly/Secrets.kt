package controly

import com.sun.jna.platform.win32.Crypt32Util
import java.util.Base64

/**
 * Keeps passwords and saved logins safe on this Windows user account.
 *
 * The data is protected with Windows DPAPI, so it can only be unlocked by the same
 * Windows account on the same machine. Anything that fails to lock or unlock comes
 * back as an empty string.
 */
object Secrets {

    fun lock(text: String): String {
        // Empty input skips DPAPI, so an empty result can mean empty text or a failure.
        if (text.isEmpty()) return ""
        return runCatching {
            Base64.getEncoder().encodeToString(Crypt32Util.cryptProtectData(text.toByteArray(Charsets.UTF_8)))
        }.getOrDefault("")
    }

    fun unlock(locked: String): String {
        if (locked.isEmpty()) return ""
        return runCatching {
            // Text that is not valid Base64 throws here and also comes back as "".
            val bytes = Base64.getDecoder().decode(locked)
            String(Crypt32Util.cryptUnprotectData(bytes), Charsets.UTF_8)
        }.getOrDefault("")
    }
}
