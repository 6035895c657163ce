package controly

import java.net.ServerSocket

/** Ports allowed for the home and outside pages. */
val USER_PORTS = 1024..65535

/**
 * Why a home/outside port choice can't be used, or null when it can. The two
 * pages must differ, and both must be ordinary unprivileged ports.
 */
fun portProblem(home: Int, outside: Int): String? = when {
    // The range is checked first, so an equal pair that is also out of range gets the range
    // message.
    home !in USER_PORTS || outside !in USER_PORTS ->
        "Choose a port from ${USER_PORTS.first} to ${USER_PORTS.last}."
    home == outside -> "The home page and the outside page need different ports."
    else -> null
}

/** A spare challenge port from 8481..8483 that is neither [home] nor [outside]. */
fun challengePortFor(home: Int, outside: Int) =
    (8481..8483).first { it != home && it != outside }

/** Whether a TCP port looks free, by binding it ourselves. */
fun portFree(port: Int): Boolean = runCatching { ServerSocket(port).close() }.isSuccess

/**
 * Whether [host] looks like a DNS name rather than an IP address. Requires
 * at least two dot-separated labels and not only digits and dots, because a
 * bare IPv4 dotted quad would otherwise pass.
 */
fun isHostname(host: String): Boolean {
    // Surrounding whitespace is ignored.
    val h = host.trim()
    return h.length in 4..253 &&
        h.contains('.') &&
        h.matches(Regex("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)+")) &&
        !h.matches(Regex("[0-9.]+"))
}
