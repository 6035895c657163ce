package controly

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/** The web remote: a plain HTTP listener on all interfaces, and beside it
 * the phone app's HTTPS listener. */
class WebRemote(
    private val model: AppModel,
    private val player: () -> Player = ::defaultPlayer,
    /** Throttles wrong guesses. */
    private val guard: WebPinGuard = WebPinGuard(),
    pcSide: PcSide = PcSide(),
) {

    private val side = pcSide
    private val pc = WebPc(this, model, pcSide)
    private val free = WebFree(this, model)
    private val settingsPages = WebSettings(this, model)
    private val oldTv = OldTvPage(this, model)
    internal val phone = WebPhone(this, model, pcSide, player)
    val pairCode = PairCode()

    private var secure: HttpServer? = null
    private val outsideGuard = WebPinGuard()
    private var server: HttpServer? = null
    private val sessions = ConcurrentHashMap<String, Session>()
    private val rng = SecureRandom()

    var port by mutableStateOf(0)
        private set

    /* ---- the phone app: a second listener, over HTTPS ---- */

    /** The phone app's port, or 0 when it isn't up. */
    var phonePort by mutableStateOf(0)
        private set
    private var phoneServer: HttpServer? = null

    /** The phone app's certificate and key. */
    val identity = PhoneIdentity(File(model.store.folder, "phone-tls"))

    /** Why the listener isn't up - "port in use" - or null. */
    var problem by mutableStateOf<String?>(null)
        private set

    /** What a remote key press does; replaceable. */
    var press: (String) -> Unit = { }

    /** What typed text does; replaceable. */
    var type: (String) -> Unit = { }

    private var lastDoorbell = 0L

    private val pointerLock = Object()

    private class Session(var last: Long, val pinMark: String, val outside: Boolean)

    internal fun checkMainPin(pin: String): String? = guard.verify { ui { model.store.checkPin(pin) } }

    internal fun checkGuess(correct: () -> Boolean): String? = guard.verify { ui { correct() } }

    fun getRunning() = port != 0

    /** Bind all interfaces, and stand up the phone app next to it. */
    @Synchronized
    fun start(wanted: Int = model.store.prefs.webPort) {
        // A second start while running does nothing.
        if (server != null) return
        try {
            server = listen(wanted)
            // Read back from the listener, so a request for 0 records the real ephemeral port.
            // getRunning depends on this being nonzero.
            port = server!!.address.port
            problem = null
            // A web port of 0 also puts the phone app on an ephemeral port instead of the saved
            // one.
            startPhone(if (wanted == 0) 0 else model.store.prefs.phonePort)
        } catch (_: BindException) {
            problem = "Another program on this PC is already using port $wanted."
        } catch (e: Exception) {
            problem = "The web remote couldn't start: ${e.message}"
        }
    }

    private fun listen(wanted: Int): HttpServer {
        val s = HttpServer.create(InetSocketAddress(wanted), 0)
        // Daemon threads, so the listener never keeps the process alive.
        s.executor = Executors.newCachedThreadPool { Thread(it, "web-remote").apply { isDaemon = true } }
        s.createContext("/") { handle(it, false) }
        s.start()
        return s
    }

    /** Tries up to five ports from [first] (or an ephemeral one for 0); if
     * none binds, or there is no certificate, the phone app stays down. */
    private fun startPhone(first: Int) {
        // Closing mirroring and the old listener first frees their ports before anything is
        // rebound.
        stopPhone()
        // Without a TLS context the web remote still runs; only the phone app stays down.
        val tls = runCatching { identity.context() }.getOrNull() ?: return
        // Five consecutive ports are tried, skipping the web port and anything past 65535. For
        // example, 65534 tries only 65534 and 65535. A first port of 0 means a single ephemeral
        // try.
        val tries = if (first == 0) listOf(0) else (first until first + 5).filter { it != port && it in 1..65535 }
        for (wanted in tries) {
            val s = runCatching {
                val h = HttpsServer.create(InetSocketAddress(wanted), 0)
                h.httpsConfigurator = HttpsConfigurator(tls)
                h.executor = Executors.newFixedThreadPool(6) { Thread(it, "phone-app").apply { isDaemon = true } }
                h.createContext("/") { handle(it, false, true) }
                h.start(); h
            }.getOrNull() ?: continue
            phoneServer = s
            phonePort = s.address.port
            // Mirroring sits one port above the phone app; 0 stays ephemeral.
            val mirrorPort = if (first == 0) 0 else s.address.port + 1
            model.mirroring.open(model, tls.serverSocketFactory, mirrorPort, setOf(port, model.store.remote.port))
            return
        }
    }

    private fun stopPhone() {
        model.mirroring.close()
        phoneServer?.stop(0)
        phoneServer = null
        phonePort = 0
    }

    /** Move the phone app's port. null means done; otherwise the reason. */
    fun changePhonePort(wanted: Int): String? {
        val saved = model.store.prefs
        if (wanted !in USER_PORTS) return "Choose a port from ${USER_PORTS.first} to ${USER_PORTS.last}."
        if (wanted == saved.webPort || wanted == model.store.remote.port) return "Another part of Controly uses that port. Choose another."
        // Already on that port: nothing to do
        if (wanted == saved.phonePort && (server == null || phonePort == wanted)) return null
        // If the phone app already holds this port, the free check would fail on our own listener,
        // so it is skipped.
        if (phonePort != wanted && !portFree(wanted))
            return "Port $wanted can't be used. Another program on this PC may have it."
        model.store.savePrefs(saved.copy(phonePort = wanted))
        if (server != null) startPhone(wanted)
        return null
    }

    /** Move the web remote's port. null means done; otherwise the reason. */
    fun changePort(wanted: Int): String? {
        val prefs = model.store.prefs
        val outside = model.store.remote
        portProblem(wanted, outside.port)?.let { return it }
        val old = server
        if (wanted == prefs.webPort && (old == null || port == wanted)) return null
        if (old != null && port != wanted) {
            // The new port is bound before the old listener is touched. If the bind fails, the
            // running listener and the saved port stay as they were.
            val created = try {
                listen(wanted)
            } catch (_: Exception) {
                return "Port $wanted can't be used. Another program on this PC may have it."
            }
            server = created
            port = created.address.port
            problem = null
            // The old listener stays up a moment longer before it is stopped.
            Thread {
                runCatching {
                    Thread.sleep(1500L)
                    old.stop(0)
                }
            }.apply { isDaemon = true }.start()
        }
        model.store.savePrefs(prefs.copy(webPort = wanted))
        // When nothing is listening, the new port is only saved. It is started here only if the
        // web remote is on and a PIN exists.
        if (old == null && prefs.webRemote && model.store.hasPin) start(wanted)
        // prefs was read before saving, so prefs.webPort is still the old port. The outside remote
        // is reapplied only when its challenge port actually changes.
        if (outside.enabled && challengePortFor(prefs.webPort, outside.port) != challengePortFor(wanted, outside.port)) {
            model.remote?.apply(model.work)
        }
        return null
    }

    /** Move the outside port. null means done; otherwise the reason. */
    fun changeOutsidePort(wanted: Int): String? {
        val saved = model.store.remote
        portProblem(model.store.prefs.webPort, wanted)?.let { return it }
        if (wanted == saved.port) return null
        if (!portFree(wanted)) return "Port $wanted can't be used. Another program on this PC may have it."
        model.store.saveRemote(saved.copy(port = wanted))
        model.remote?.movePort(model.work, saved.port)
        return null
    }

    companion object {
        const val DEFAULT_PORT = 8765
        private const val MAX_BODY = 65536
        /**
         * 3,000,000 bytes, about 3 MB.
         */
        private const val MAX_DOORBELL_BYTES = 3000000
        private const val DOORBELL_COOLDOWN_MS = 3000L
        /**
         * 43,200,000 ms is 12 hours.
         */
        private const val IDLE_MS = 43200000L

        val REMOTE_KEYS: Set<String> = setOf("up", "down", "left", "right", "ok", "back")

        /** Loopback, private, link-local, or an IPv6 unique local address (fc00::/7). */
        fun isHomeAddress(address: InetAddress): Boolean {
            if (!address.isLoopbackAddress && !address.isSiteLocalAddress && !address.isLinkLocalAddress) {
                val bytes = address.address
                // IPv4 addresses have 4 bytes and never match here. Masking the low bit lets both
                // fc and fd pass: fd12::1 gives 0xfd and 0xfe = 0xfc = 252.
                return bytes.size == 16 && (bytes[0].toInt() and 0xfe) == 252
            }
            return true
        }
    }
}
