package controly

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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

/**
 * Turns a hostname into trusted HTTPS for the web interface.
 *
 * Three things: a dynamic-DNS hostname that follows this computer's home
 * internet address; an open port on the router (UPnP); and a certificate
 * fetched through an ACME HTTP challenge.
 *
 * Nothing here runs unless the owner turned remote access on.
 */
class RemoteAccess(
    private val model: AppModel,
    folder: File = File(model.store.folder, "remote"),
    keys: KeySafe = KeySafe(Secrets::lock, Secrets::unlock)
) {
    /**
     * Passed as a lambda so the challenge port is read each time it is needed, after any port
     * change.
     */
    val certificates = Certificates(folder, keys) { challengePort }

    /** The port answering the ACME HTTP challenge. */
    val challengePort: Int get() = challengePortFor(model.store.prefs.webPort, model.store.remote.port)

    private var challenge: com.sun.net.httpserver.HttpServer? = null
    private var loop: Job? = null

    var hostnameStatus by mutableStateOf("")
    var routerStatus by mutableStateOf("")
    var certificateStatus by mutableStateOf("")
    var publicIp by mutableStateOf("")
    var working by mutableStateOf(false)
        private set

    /**
     * The challenge port's own tiny server. Outside paths get bounced to the
     * secure address so visiting http://hostname lands on https://hostname.
     * If the server can't be started, no challenge server runs.
     */
    private fun startChallenge(host: String, securePort: Int) {
        // Only one challenge server at a time; a second bind on the same port would fail.
        if (this.challenge != null) return
        // If binding fails, challenge stays null, so the next look tries again.
        this.challenge = runCatching {
            com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress(challengePort), 0).also { server ->
                server.createContext("/") { exchange ->
                    val prefix = "/.well-known/acme-challenge/"
                    val path = exchange.requestURI.path
                    // Only tokens the certificate order has recorded get an answer; every other
                    // path is redirected.
                    val answer = if (path.startsWith(prefix)) certificates.answers[path.removePrefix(prefix)] else null
                    if (answer != null) {
                        val bytes = answer.toByteArray()
                        exchange.sendResponseHeaders(200, bytes.size.toLong())
                        exchange.responseBody.write(bytes)
                    } else {
                        exchange.responseHeaders.add("Location", "https://$host:$securePort/")
                        // A length of -1 sends the redirect with no body.
                        exchange.sendResponseHeaders(303, -1)
                    }
                    exchange.close()
                }
                server.start()
            }
        }.getOrNull()
    }

    private fun stopChallenge() {
        challenge?.stop(0)
        challenge = null
    }

    /** This computer's address on the home network, or null if unknown. */
    private fun localAddress(): String? =
        model.web?.addresses(80)?.firstOrNull()?.removePrefix("http://")?.substringBefore(':')

    /**
     * Keep the hostname pointing here and keep the certificate fresh. The
     * hostname is updated only when this computer's address changed, a day
     * has passed, or the owner asks.
     */
    suspend fun look(force: Boolean = false) {
        val config = model.store.remote
        if (!config.enabled) return

        // --- the hostname: does it point here? -------------------------------
        if (!isHostname(config.host)) {
            hostnameStatus = "Enter the hostname first."
            return
        }
        val found = withContext(Dispatchers.IO) { Ddns.publicIp() }
        if (found != null) publicIp = found
        val ddns = config.ddns
        // Updates only when the address is known and it is forced, changed, or older than
        // 86,400,000 ms (one day).
        if (ddns.ready && found != null && (force || found != ddns.lastIp || System.currentTimeMillis() - ddns.lastTime > 24 * 60 * 60 * 1000L)) {
            val (ok, report) = Ddns.update(ddns, found)
            hostnameStatus = report
            if (ok) model.store.saveRemote(model.store.remote.let { it.copy(ddns = it.ddns.copy(lastIp = found, lastTime = System.currentTimeMillis())) })
        } else if (found == null) {
            hostnameStatus = "Couldn't find this home's internet address. Is the PC online?"
        }

        // --- the router: is the door open? -----------------------------------
        val current = model.store.remote // the hostname step may have just saved
        // The challenge server must be listening before the router is opened and the certificate
        // ordered.
        startChallenge(current.host, current.port)
        val address = localAddress()
        if (current.ddns.upnp && address != null) {
            val openings = withContext(Dispatchers.IO) {
                listOf(
                    Upnp.open(current.port, address),
                    Upnp.open(challengePort, address, 80)
                )
            }
            routerStatus = openings.joinToString(" ") { it.second }
        }

        // --- the certificate: fetch, or renew inside 30 days -----------------
        val expires = certificates.expiry()
        // 30 days is 2,592,000,000 ms, beyond Int range, so the product starts from a Long.
        val due = !certificates.goodFor(current.host) || expires == null ||
                expires - System.currentTimeMillis() < 30L * 24 * 60 * 60 * 1000L
        // Six hours between tries unless forced.
        if (due && (force || System.currentTimeMillis() - current.lastCertificateTry > 6 * 60 * 60 * 1000L)) {
            // The try time is saved before ordering, so a failing order is still retried at most
            // every six hours.
            model.store.saveRemote(model.store.remote.copy(lastCertificateTry = System.currentTimeMillis()))
            // Shown while the order runs on the IO dispatcher, then replaced by the result.
            certificateStatus = "Getting a certificate for ${current.host}..."
            certificateStatus = try {
                withContext(Dispatchers.IO) { certificates.obtain(current.host, current.staging) }
                // The secure server restarts only after a successful order.
                model.web?.restartSecure()
                "Certificate saved for ${current.host}."
            } catch (e: Exception) {
                "Couldn't get a certificate: ${e.message ?: "unknown error"}"
            }
        }
        model.web?.startSecure()
    }

    /** Start, change, or stop to match the saved settings. */
    fun apply(scope: CoroutineScope) {
        // Everything is torn down first, so new settings start from a clean state and disabling
        // leaves it all stopped.
        loop?.cancel()
        loop = null
        model.web?.stopSecure()
        stopChallenge()
        if (!model.store.remote.enabled) return
        loop = scope.launch {
            while (isActive) {
                // runCatching also swallows cancellation, but the delay then throws, so a
                // cancelled loop still ends.
                runCatching { look() } // a failure anywhere must not end the check
                // Ten minutes, 600,000 ms, between looks.
                delay(10 * 60 * 1000L)
            }
        }
    }

    /** Run one forced look now, on demand. */
    fun tryNow(scope: CoroutineScope) {
        // Set before launching, so repeated taps can't start overlapping forced looks.
        if (working) return
        working = true
        scope.launch {
            runCatching { look(force = true) }.onFailure { certificateStatus = "That didn't work: ${it.message ?: "unknown error"}" }
            // Cleared whether the look succeeded or failed.
            working = false
        }
    }

    /** The port changed while remote access runs. */
    fun movePort(scope: CoroutineScope, old: Int) {
        val remote = model.store.remote
        if (!remote.enabled || !remote.ddns.upnp) {
            apply(scope) // no router to move
            return
        }
        model.web?.stopSecure()
        scope.launch {
            movePortTask(old, this@RemoteAccess, scope)
        }
    }

    /** Close the port on the router. */
    fun closeRouter(scope: CoroutineScope) {
        // Read now, so a later port change can't alter which port gets closed.
        val port = model.store.remote.port
        scope.launch { closeRouterTask(port, this@RemoteAccess) }
    }

    fun stop() {
        loop?.cancel()
        stopChallenge()
    }
}
