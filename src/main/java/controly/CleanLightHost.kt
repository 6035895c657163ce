package controly

/**
 * A light's address as typed (a home IPv4 address or a local network name, with an optional
 * port), cleaned to `host` or `host:port`; null when it isn't one. Lights are only ever called on
 * the home network, so outside addresses are refused.
 */
fun cleanLightHost(typed: String): String? {
    val text = typed.trim().lowercase().removePrefix("http://").trimEnd('/')
    val host = text.substringBefore(':')
    val port = text.substringAfter(':', "")
    if (port.isNotEmpty() && port.toIntOrNull() !in 1..65535) return null
    val lanName = Regex("[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?").let { label ->
        val parts = host.split('.')
        parts.all { label.matches(it) } &&
            (parts.size == 1 || host.endsWith(".local") || host.endsWith(".lan") || host.endsWith(".home"))
    }
    if (!NetScan.isHomeIp(host) && (!lanName || host.all { it.isDigit() || it == '.' })) return null
    return if (port.isEmpty()) host else "$host:$port"
}
