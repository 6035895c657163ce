package controly

import java.net.URI

/** Whether a home button or scene may call this address: a whole http or https address with a host. */
fun callableAddress(url: String): Boolean {
    val uri = runCatching { URI(url) }.getOrNull() ?: return false
    return uri.scheme?.lowercase() in setOf("http", "https") && !uri.host.isNullOrEmpty()
}
