package controly

import java.net.URI

/**
 * A website address as typed, made whole: `https://` is added when no scheme is given, and only
 * http and https addresses with a host are kept. Null when it isn't one.
 */
fun webAddress(typed: String): String? {
    val text = typed.trim()
    if (text.isEmpty() || text.any { it.isWhitespace() }) return null
    val full = if ("://" in text) text else "https://$text"
    val uri = runCatching { URI(full) }.getOrNull() ?: return null
    if (uri.scheme?.lowercase() !in setOf("http", "https")) return null
    if (uri.host.isNullOrEmpty()) return null
    return full
}
