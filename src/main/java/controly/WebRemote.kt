/*
 * Runs a small remote-control web service for the PC on up to three listeners: a plain HTTP one
 * for the home network, an HTTPS one for the phone app, and an HTTPS one for visits from outside
 * the home. Every listener hands each exchange to handle, which first checks where the request
 * came from and which Host name it used. It then answers the static pages, the live TV page, the
 * doorbell, the phone routes and sign-in, requires a session cookie, and passes the rest to route
 * or to the helper page objects. Sessions live in one concurrent map, tagged as inside or outside,
 * so each kind of visit ends on its own. Model reads and writes go through ui, which runs them on
 * the Swing event thread and waits for the answer. The listener methods are synchronized on this
 * instance, so starting and stopping do not interleave.
 */
package controly

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.IOException
import java.net.BindException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// The page for getting to the PC from another room of the house.
//
// It runs a tiny web server on the PC. Anything on the home network — a
// phone, a tablet, another computer — can open its address in a browser
// and use the PC as a TV remote.
//
// The plain server refuses anything that does not come from a device on the
// home network. From outside, only the secure page answers, and only at the
// configured hostname.
//
// Apart from signing in, the page's API needs the main PIN.
/** The web remote: a plain HTTP listener on all interfaces, and beside it
 * the phone app's HTTPS listener. */
class WebRemote(
    internal val model: AppModel,
    private val player: () -> Player? = WebRemoteNull,
    /** Throttles wrong guesses. */
    private val guard: WebPinGuard = WebPinGuard(),
    pcSide: PcSide = PcSide(),
) {

    /**
     * Kept so pointer can reach the PC controls; the same PcSide instance is also handed to pc and
     * phone.
     */
    private val side = pcSide
    /**
     * Route handler for PC actions. It receives this instance back, so it can use ui, send and
     * needSomeone. route's final branch asks it before free.
     */
    internal val pc = WebPc(this, model, pcSide)
    /**
     * Asked only after pc.route returns null, so it sees just the paths that neither this class
     * nor pc answered.
     */
    private val free = WebFree(this, model)
    /**
     * Answers the four /api/pc/ settings paths listed in handle. handle lets only inside visits
     * reach it, and a null reply from it becomes a 404.
     */
    private val settingsPages = WebSettings(this, model)
    /**
     * Serves /livetv and everything under it on the plain listener. handle calls it before any
     * session check, so any sign-in it needs is its own.
     */
    private val oldTv = OldTvPage(this, model)
    /**
     * Answers /api/phone/ routes. beforeSignIn receives the same guard as the main PIN, so wrong
     * pairing or PIN guesses there count toward the same lockout.
     */
    internal val phone = WebPhone(this, model, pcSide, player)
    val pairCode = PairCode()

    // The same page, behind a certificate, for use from outside. It only
    // answers to your own hostname.
    private var secure: HttpServer? = null
    /** Lockout after wrong sign-ins from outside the home. */
    private val outsideGuard = WebPinGuard()
    /**
     * The plain listener. It is null while stopped, start does nothing while it is set, and
     * changePort swaps it for a new one.
     */
    private var server: HttpServer? = null
    /**
     * Keyed by the 64-character hex cookie token. It is a concurrent map because handler threads
     * from all three listeners read and write it at once.
     */
    private val sessions = ConcurrentHashMap<String, Session>()
    /**
     * Source of the 32 random bytes behind every session token.
     */
    private val rng = SecureRandom()

    /**
     * Compose state, so the settings screen redraws when it changes. Zero means stopped, and
     * running relies on that.
     */
    var port by mutableStateOf(0)
        private set

    /* ---- the phone app: a second listener, over HTTPS ---- */

    /** The phone app's port, or 0 when it isn't up. */
    var phonePort by mutableStateOf(0)
        /**
         * Set from the bound socket in startPhone and reset to 0 in stopPhone.
         */
        private set
    /**
     * Kept so stopPhone can stop this listener and shut down its thread pool.
     */
    private var phoneServer: HttpServer? = null

    /** The phone app's certificate and key. */
    val identity = PhoneIdentity(File(model.store.folder, "phone-tls"))

    /** Why the listener isn't up - "port in use" - or null. */
    var problem by mutableStateOf<String?>(null)
        /**
         * Set by start or startSecure when binding fails, and cleared by a successful start or a
         * port change.
         */
        private set

    /** What a remote key press does; replaceable. */
    var press: (String) -> Unit = { }

    /** What typed text does; replaceable. */
    var type: (String) -> Unit = { }

    /**
     * Time in milliseconds of the last accepted ring. It is read and written only inside
     * synchronized(this) in doorbell.
     */
    private var lastDoorbell = 0L

    /** One pointer command at a time across every visit. */
    private val pointerLock = Any()

    /** One outside sign-in at a time. */
    private val outsideLock = Any()

    /** A signed-in browser: when it last did something (12 hours of quiet
     *  ends the visit), the PIN it was signed in with (changing the PIN
     *  ends every visit), and whether it came in from outside. */
    private class Session(
        var last: Long,
        val pinMark: String,
        /** True for an outside session; a full table evicts only within the same kind. */
        val outside: Boolean,
    )

    /**
     * Returns null when the PIN matches, otherwise the guard's message. The store check runs on
     * the event thread inside guard.verify, so a wrong PIN counts toward the lockout.
     */
    internal fun checkMainPin(pin: String): String? = guard.verify { ui { model.store.checkPin(pin) } }

    /**
     * Uses the same guard as the main PIN, so wrong answers for any other secret count against the
     * same allowance.
     */
    internal fun checkGuess(correct: () -> Boolean): String? = guard.verify { ui { correct() } }

    /**
     * True only while the plain listener is bound, because port is set from the real socket and
     * reset to 0 by stop.
     */
    val running: Boolean
        get() = port != 0

    /** Bind all interfaces, and stand up the phone app next to it. */
    @Synchronized
    fun start(wanted: Int = model.store.prefs.webPort) {
        // A second call while running does nothing, so the settings screen can call start freely.
        if (server != null) return
        try {
            // Binds on every interface. A failure throws out of here before port or problem
            // change.
            server = listen(wanted)
            // Read back from the listener, so a request for 0 records the real ephemeral port.
            // running depends on this being nonzero.
            port = server!!.address.port
            // Clears any message left by an earlier failed start.
            problem = null
            // A request for port 0 also gives the phone app an ephemeral port. Otherwise the saved
            // phone port is tried first.
            startPhone(if (wanted == 0) 0 else model.store.prefs.phonePort)
        } catch (_: BindException) {
            // BindException comes before the general catch so a busy port gets its own message.
            // server stays null, so a later start can try again.
            problem = "Another program on this PC is already using port $wanted."
        } catch (e: Exception) {
            // Any other failure is reported with its message and leaves the listener down.
            problem = "The web remote couldn't start: ${e.message}"
        }
    }

    /**
     * Binds the wildcard address on the given port with the default backlog. It starts a cached
     * pool of daemon threads, so request threads never keep the JVM alive. The root context
     * catches every path.
     */
    private fun listen(wanted: Int): HttpServer {
        val s = HttpServer.create(InetSocketAddress(wanted), 0)
        s.executor = Executors.newCachedThreadPool { Thread(it, "web-remote").apply { isDaemon = true } }
        s.createContext("/") { handle(it, false) }
        s.start()
        return s
    }

    /** Tries up to five ports from [first] (or an ephemeral one for 0); if
     * none binds, or there is no certificate, the phone app stays down. */
    private fun startPhone(first: Int) {
        // Stops any earlier phone listener and mirroring first, so a restart on a new port
        // releases the old sockets.
        stopPhone()
        // Without a TLS context from the phone certificate there is nothing to serve, so the phone
        // app stays down and nothing is recorded in problem.
        val tls = runCatching { identity.context() }.getOrNull() ?: return
        // Example: first 9000 with the web remote on 9001 gives tries 9000, 9002, 9003 and 9004.
        // For first 65534 the range check leaves only 65534 and 65535.
        val tries = if (first == 0) listOf(0) else (first until first + 5).filter { it != port && it in 1..65535 }
        for (wanted in tries) {
            // A port that fails to bind or start yields null, and the loop moves to the next one.
            val s = runCatching {
                val h = HttpsServer.create(InetSocketAddress(wanted), 0)
                h.httpsConfigurator = HttpsConfigurator(tls)
                // Six fixed daemon threads limit how many phone requests run at once.
                h.executor = Executors.newFixedThreadPool(6) { Thread(it, "phone-app").apply { isDaemon = true } }
                // Marked phoneOnly and not outside, so the home-address and Host checks still
                // apply, and handle lets through only phone routes.
                h.createContext("/") { handle(it, false, true) }
                h.start(); h
            }.getOrNull() ?: continue
            // Recorded only after the listener has started, so phonePort never names a port that
            // isn't serving.
            phoneServer = s
            phonePort = s.address.port
            // Mirroring sits one port above the phone app; 0 stays ephemeral.
            val mirrorPort = if (first == 0) 0 else s.address.port + 1
            // Mirroring shares the phone certificate's socket factory and is told the web and
            // outside ports, which it must not take.
            model.mirroring.open(model, tls.serverSocketFactory, mirrorPort, setOf(port, model.store.remote.port))
            // Stops at the first port that binds, so later candidates are never touched.
            return
        }
    }

    /**
     * Mirroring closes first because startPhone reopens it beside each new phone listener.
     */
    private fun stopPhone() {
        model.mirroring.close()
        // The executor is read back as Executor, so the cast is needed before the pool threads can
        // be shut down.
        phoneServer?.apply { stop(0); (executor as? ExecutorService)?.shutdown() }
        phoneServer = null
        phonePort = 0
    }

    /** Move the phone app's port. null means done; otherwise the reason. */
    fun changePhonePort(wanted: Int): String? {
        // The checks run in order: range, clash with the web or outside port, already in place,
        // port free. Only after all of them is the new port saved and the listener restarted.
        val saved = model.store.prefs
        if (wanted !in USER_PORTS) return "Choose a port from ${USER_PORTS.first} to ${USER_PORTS.last}."
        if (wanted == saved.webPort || wanted == model.store.remote.port) return "Another part of Controly uses that port. Choose another."
        // Already on that port: nothing to do
        if (wanted == saved.phonePort && (server == null || phonePort == wanted)) return null
        // portFree is skipped when the phone listener already holds the wanted port, for example
        // after startPhone fell back to it.
        if (phonePort != wanted && !portFree(wanted))
            return "Port $wanted can't be used. Another program on this PC may have it."
        // Saved before restarting. When the web remote is stopped, the next start reads this
        // value.
        model.store.savePrefs(saved.copy(phonePort = wanted))
        // Restarts only while the plain listener runs, since startPhone is otherwise called from
        // start.
        if (server != null) startPhone(wanted)
        return null
    }

    /** Move the web remote's port. null means done; otherwise the reason. */
    fun changePort(wanted: Int): String? {
        // Read once, so the comparisons below see the settings from before this change.
        val prefs = model.store.prefs
        val outside = model.store.remote
        // Rejects a port that clashes or is out of range, checked against the outside port
        // currently saved.
        portProblem(wanted, outside.port)?.let { return it }
        val old = server
        // Nothing to do when the saved port is wanted and the listener is either stopped or
        // already on it.
        if (wanted == prefs.webPort && (old == null || port == wanted)) return null
        // While running on a different port, the new listener binds first, so a failure leaves the
        // old one serving and saves nothing.
        if (old != null && port != wanted) {
            val created = try {
                listen(wanted)
            } catch (_: Exception) {
                return "Port $wanted can't be used. Another program on this PC may have it."
            }
            // From here every new request goes to the new listener.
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
        // Saved whether or not the listener was running, so the next start uses the new port.
        model.store.savePrefs(prefs.copy(webPort = wanted))
        // A stopped web remote that is switched on and has a PIN is started on the new port.
        if (old == null && prefs.webRemote && model.store.hasPin) start(wanted)
        // Asks model.remote to apply again only when challengePortFor gives a different answer for
        // the old and new web ports.
        if (outside.enabled && challengePortFor(prefs.webPort, outside.port) != challengePortFor(wanted, outside.port)) {
            model.remote?.apply(model.work)
        }
        return null
    }

    /** Move the outside port. null means done; otherwise the reason. */
    fun changeOutsidePort(wanted: Int): String? {
        // portProblem is given the current web port and the wanted outside port, so the same clash
        // and range rules apply as in changePort.
        val saved = model.store.remote
        portProblem(model.store.prefs.webPort, wanted)?.let { return it }
        // An unchanged port is a success with nothing saved.
        if (wanted == saved.port) return null
        if (!portFree(wanted)) return "Port $wanted can't be used. Another program on this PC may have it."
        model.store.saveRemote(saved.copy(port = wanted))
        // movePort is given the old port, read before the save.
        model.remote?.movePort(model.work, saved.port)
        return null
    }

    /**
     * Shares its monitor with start, startSecure, stopSecure and the doorbell throttle, so none of
     * them run at the same time.
     */
    @Synchronized
    fun stop() {
        // A resolution that is waiting for the timer comes back now, not later.
        pc.revertResolution()
        // stop(0) closes the listener without waiting for exchanges in progress.
        server?.stop(0)
        server = null
        port = 0
        // The phone app and mirroring always go down with the plain listener.
        stopPhone()
        // Only inside sessions end. Outside visits belong to the secure listener, which keeps
        // running.
        sessions.entries.removeIf { !it.value.outside }
    }

    // Serves the secure page. A bad certificate is a reason for the page to be
    // off, not a reason for the program not to start.
    @Synchronized
    fun startSecure() {
        // A running secure listener is left as it is. restartSecure stops it first.
        if (secure != null) return
        val settings = model.store.remote
        // Each precondition that fails returns quietly and leaves secure null. Only a failure to
        // bind sets problem.
        val cert = model.remote?.certificates ?: return
        if (!settings.enabled || !settings.twoStepSetUp || !model.store.hasPin) return
        // The certificate must cover the configured hostname, because handle refuses outside
        // requests for any other name.
        if (!cert.goodFor(settings.host)) return
        val ssl = cert.context() ?: return
        // Binds the configured outside port on every interface, with eight daemon threads.
        secure = runCatching {
            HttpsServer.create(InetSocketAddress(settings.port), 0).also { s ->
                s.httpsConfigurator = HttpsConfigurator(ssl)
                s.executor = Executors.newFixedThreadPool(8) { r ->
                    Thread(r, "web-remote-secure").apply { isDaemon = true }
                }
                // Marked outside, so handle applies the enabled check, the hostname check and
                // outside sessions.
                s.createContext("/") { handle(it, true) }
                s.start()
            }
        }.getOrElse { t ->
            problem = "The secure page couldn't start: ${t.message}"
            // On failure secure stays null, so secureRunning reports false.
            null
        }
    }

    val secureRunning: Boolean
        get() = secure != null

    @Synchronized
    fun stopSecure() {
        // Stops the listener and its thread pool, then ends every outside session, so turning the
        // page off also signs out those visits.
        secure?.apply { stop(0); (executor as? ExecutorService)?.shutdown() }
        secure = null
        sessions.entries.removeIf { it.value.outside }
    }

    /**
     * Each half takes the monitor on its own, so another call can run between the stop and the
     * start.
     */
    fun restartSecure() {
        stopSecure()
        startSecure()
    }

    // A plain server on loopback that is handled as the outside page, for tests.
    @Throws(IOException::class)
    internal fun startOutsideForTest(): Int {
        // Binds loopback on an ephemeral port. Without an executor set, requests run on the
        // server's own dispatcher thread.
        val created = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        created.createContext("/") { handle(it, true) }
        created.start()
        // Stored as secure, so stopSecure stops it and secureRunning reports true.
        secure = created
        return created.address.port
    }

    // The addresses phones on this network can reach us at. Ethernet and
    // Wi-Fi only — a virtual network would hand out addresses nothing else
    // can see.
    fun addresses(shown: Int = port): List<String> = runCatching {
        NetworkInterface.getNetworkInterfaces().asSequence()
            .filter { it.isUp && !it.isLoopback && !it.isVirtual && !isPretend(it.name) }
            .flatMap { it.inetAddresses.asSequence() }
            .filter { it is Inet4Address }
            .map { "http://${it.hostAddress}:$shown" }
            .toList()
    }.getOrDefault(emptyList())

    // Virtual switches, not wires. An address on one of them is an address
    // nothing else can reach.
    private fun isPretend(name: String): Boolean =
        listOf("virtual", "hyper-v", "vethernet", "vmware", "wsl").any { name.lowercase().contains(it) }

    /**
     * Gets its result by running the checks for the listener first, then peeling off pages that
     * need no session, then sign-in, then the session check, then the special cases in the when,
     * and finally route. Every reply, including errors, goes through send, and finally always
     * closes the exchange.
     */
    private fun handle(exchange: HttpExchange, outside: Boolean, phoneOnly: Boolean = false) {
        try {
            if (outside) {
                // From outside: switched on, and asked for by the right name.
                val settings = ui { model.store.remote }
                if (!settings.enabled) throw WebError(403, "Access from outside is switched off.")
                // The port is stripped from the Host header, so a name followed by ":443" still
                // compares equal to the configured host.
                val named = exchange.requestHeaders.getFirst("Host").orEmpty().substringBeforeLast(':')
                if (!named.equals(settings.host, ignoreCase = true))
                    throw WebError(403, "Open this page using your hostname.")
                // Asks browsers to use HTTPS for this name for a year.
                exchange.responseHeaders.add("Strict-Transport-Security", "max-age=31536000")
            } else {
                // The peer address is checked first, then the Host name, so requests from beyond
                // the home network are refused before anything else is read.
                if (!isHomeAddress(exchange.remoteAddress.address))
                    throw WebError(403, "Only devices on your home network can use this.")
                // A missing Host header becomes empty, which isOwnName rejects.
                val named = exchange.requestHeaders.getFirst("Host").orEmpty()
                if (!isOwnName(named)) throw WebError(403, "Open this page using the PC's address.")
            }
            // Decoded path without the query. Every routing decision below compares against it.
            val path = exchange.requestURI.path

            // The phone listener answers the phone's own routes only. Listing
            // and removing phones is for the owner's page.
            val deviceRoutes = path == "/api/phone/list" || path == "/api/phone/remove"
            // On the phone listener only /api/phone/ paths pass, apart from list and remove.
            // Static pages and the rest of the API get 404 there.
            if (phoneOnly && (!path.startsWith("/api/phone/") || deviceRoutes))
                throw WebError(404, "There's nothing here.")

            // An old address, served on the plain listeners only. A length of -1 sends the 302
            // with no body.
            if (!outside && (path == "/sharp" || path == "/sharp/")) {
                exchange.responseHeaders.add("Location", "/livetv")
                exchange.sendResponseHeaders(302, -1)
                return
            }

            // Checked before the /api/ split, so the live TV page and its own calls never reach
            // the PIN checks below.
            if (path == "/livetv" || path.startsWith("/livetv/")) {
                // Live TV's page is not reachable from outside.
                if (outside) throw WebError(404, "There's nothing here.")
                // The parsed query is passed along because the live TV page reads its options from
                // it.
                oldTv.serve(exchange, path, query(exchange))
                return
            }

            // Everything outside /api/ is a static page or a 404.
            if (!path.startsWith("/api/")) {
                page(exchange, path)
                return
            }

            // The camera doorbell rings at another device's request, with no PIN
            // to give. It is home-only.
            val post = exchange.requestMethod == "POST"
            // Answered before the X-Controly check and before sign-in, because the doorbell proves
            // itself with its own token.
            if (path == "/api/doorbell" && post && !outside && !phoneOnly) {
                doorbell(exchange)
                return
            }

            // The web remote's own pages send this header with every change.
            if (post && exchange.requestHeaders.getFirst("X-Controly") != "1")
                throw WebError(403, "Not from the web remote.")
            // Uploading a file needs more room than anything else this server takes.
            val roomToSpeak = if (post && path == "/api/freetv/file" && signedIn(exchange, outside)) 16_000_000 else 65_536
            // GET requests never have their body read and get an empty object.
            val body = if (post) readBody(exchange, roomToSpeak) else JSONObject()

            // The phone's own routes are answered before the main PIN is asked for.
            if (path.startsWith("/api/phone/")) {
                // The phone routes are never offered on the outside page.
                if (outside) throw WebError(404, "There's nothing here.")
                // Pairing is for the newer app only; a browser gets told where to get it.
                if (!phoneOnly && !deviceRoutes) throw WebError(403,
                    "This Controly needs the newer Controly Remote app, which encrypts the connection. " +
                        "Update it from app.example/remote, then pair again.")
                // beforeSignIn answers routes such as pairing itself and returns true. Otherwise
                // the request needs a paired device.
                if (phone.beforeSignIn(exchange, path, post, body, guard)) return
                val device = phone.signedIn(exchange)
                // onMyPc is true only for a request through the plain listener that carries a
                // valid inside session cookie.
                val onMyPc = !phoneOnly && signedIn(exchange, outside = false)
                // The phone route's reply is always sent with status 200. Errors arrive as
                // WebError and are caught below.
                return send(exchange, 200, phone.route(path, post, body, device, onMyPc))
            }

            // Sign-in is the one API POST that needs no session. Outside sign-in adds the two-step
            // code.
            if (path == "/api/login" && post) {
                if (outside) loginOutside(exchange, body) else login(exchange, body)
                return
            }

            // A session of the other kind does not count here, so an inside cookie is useless on
            // the outside page and the other way round.
            if (!signedIn(exchange, outside)) throw WebError(401, "Enter the main PIN.")

            // Some changes can only be made at home.
            if (outside && post && homeOnly(path, body))
                throw WebError(403, "That can only be changed from your home network or at the PC.")

            // Some paths answer and return inside this when. The recording-removal branch only
            // checks the PIN and then falls through to route.
            when (path) {
                "/api/pc/profiles", "/api/pc/programs", "/api/pc/general", "/api/pc/licence" -> {
                    // The PC's settings pages are home-only.
                    if (outside)
                        throw WebError(403, "That can only be changed from your home network or at the PC.")
                    // A path that WebSettings does not answer becomes a 404.
                    val reply = settingsPages.route(path, post, body) ?: throw WebError(404, "There's nothing here.")
                    send(exchange, 200, reply)
                    return
                }
                "/api/cameras" -> {
                    // Outside visits may not even read camera setup, because the reply includes
                    // the doorbell token.
                    if (outside) throw WebError(403, "Cameras can only be set up from home.")
                    if (!post) {
                        return send(exchange, 200, ui {
                            CameraWebPage.state(model.store.cameras)
                                .put("corner", model.corner)
                                .put("doorbellToken", model.store.doorbellToken)
                        })
                    }
                    // Simple actions answer with a message; the rest is camera setup.
                    val simple = when (body.optString("do")) {
                        "doorbellToken" -> ui {
                            // Replaces the doorbell token, so any device still using the old one
                            // gets 401 from then on.
                            model.store.saveDoorbellToken(newDoorbellToken())
                            "New secret made."
                        }
                        "corner" -> ui {
                            model.showInCorner(body.optString("id"))
                            // showInCorner decides; the reply reads model.corner afterwards to
                            // learn whether the corner view ended up off.
                            if (model.corner.isEmpty()) "Corner view is off."
                            else "Showing in the corner of the PC's screen."
                        }
                        "doorbellTest" -> ui {
                            model.ringDoorbell()
                            "Sent. Look at the PC's screen."
                        }
                        else -> null
                    }
                    if (simple != null) {
                        return send(exchange, 200, JSONObject().put("ok", true).put("message", simple))
                    }
                    // CameraWebPage reads and saves the camera list through the two callbacks,
                    // each wrapped in ui, so the store is touched only on the event thread.
                    val done = try {
                        CameraWebPage.handle(body,
                            { ui { model.store.cameras } },
                            { changed -> ui { model.store.saveCameras(changed) } },
                            WebRemoteHandleDone(WindowsShares))
                    } catch (e: CameraException) {
                        // Camera errors become 400 with their message shown to the user.
                        throw WebError(400, e.message.orEmpty())
                    }
                    send(exchange, 200, done)
                    return
                }
                "/api/reset" -> if (post) {
                    // The confirm word must match exactly, in capitals.
                    if (body.optString("confirm") != "RESET")
                        throw WebError(400, "Type RESET in capitals to confirm.")
                    // The PIN is checked again through the guard, so a signed-in browser cannot
                    // reset the PC without it.
                    val pin = body.optString("pin").take(20)
                    guard.verify { ui { model.store.checkPin(pin) } }?.let { throw WebError(403, it) }
                    send(exchange, 200, JSONObject().put("ok", true).put("message",
                        "Resetting. This page stops working until the PC is set up again."))
                    // Later, and on the EDT: the reply goes out before the reset starts.
                    Thread {
                        runCatching { Thread.sleep(1500) }
                        SwingUtilities.invokeLater { model.performReset() }
                    }.apply { isDaemon = true }.start()
                    return
                }
                // Deleting a recording needs the main PIN again.
                else -> if (post && deletesRecording(path, body)) {
                    // The PIN for removal comes from the X-Controly-Pin header, cut to 20
                    // characters, and is checked through the shared guard.
                    val pin = exchange.requestHeaders.getFirst("X-Controly-Pin").orEmpty().take(20)
                    if (pin.isEmpty()) throw WebError(403, "Enter the main PIN to delete.")
                    guard.verify { ui { model.store.checkPin(pin) } }?.let { throw WebError(403, it) }
                }
            }
            // Everything not answered above goes to route, which returns the JSON to send or
            // throws WebError.
            send(exchange, 200, route(path, post, body, query(exchange)))
        } catch (e: WebError) {
            // WebError carries both the status and the message shown to the user.
            send(exchange, e.status, JSONObject().put("error", e.message))
        } catch (_: Exception) {
            // The detail stays out of the reply.
            send(exchange, 500, JSONObject().put("error", "That didn't work."))
        } finally {
            // Runs after every path, including early returns and failed sends, so no exchange
            // stays open.
            exchange.close()
        }
    }

    /**
     * The doorbell: a caller posts an optional picture plus a title and message, which ring
     * on the PC. Trusted by the doorbell token alone, never the PIN, and throttled to one
     * ring every three seconds.
     */
    private fun doorbell(exchange: HttpExchange) {
        // A missing header is read as an empty string before the comparison.
        val trust = exchange.requestHeaders.getFirst("X-Doorbell-Token") ?: ""
        // MessageDigest.isEqual compares in constant time, so the reply time does not depend on
        // how many leading bytes match.
        val trusted = MessageDigest.isEqual(trust.toByteArray(), ui { model.store.doorbellToken }.toByteArray())
        if (!trusted) throw WebError(401, "Wrong token.")
        // Shares its monitor with the @Synchronized listener methods. Only requests that pass the
        // token check can move lastDoorbell.
        synchronized(this) {
            val now = System.currentTimeMillis()
            // Example: a ring accepted at 10 000 ms and another at 12 500 ms give 429 for the
            // second, and lastDoorbell stays at 10 000.
            if (now - lastDoorbell < 3000) throw WebError(429, "Slow down.")
            lastDoorbell = now
        }
        // The body is read only after the token and the throttle pass. It may hold up to 3 MB
        // because it can carry a picture.
        val body = readBody(exchange, 3_000_000)
        val shot = body.optString("image").takeIf { it.isNotEmpty() }?.let { dataUrl ->
            runCatching {
                // Everything after "base64," is MIME-decoded and handed to Skia. Any failure drops
                // the picture, and the ring still goes out.
                val raw = java.util.Base64.getMimeDecoder().decode(dataUrl.substringAfter("base64,"))
                org.jetbrains.skia.Image.makeFromEncoded(raw).toComposeImageBitmap()
            }.getOrNull()
        }
        // Title and message are trimmed and cut to 60 and 160 characters. When blank, they fall
        // back to fixed wording.
        val alert = DoorbellAlert(
            title = body.optString("title").trim().take(60).ifBlank { "Doorbell" },
            message = body.optString("message").trim().take(160).ifBlank { "Someone is at the door." },
            image = shot,
        )
        ui { model.ringDoorbell(alert) }
        send(exchange, 200, JSONObject().put("ok", true))
    }

    /**
     * Host allowlist so a DNS-rebinding page can't reuse this listener. Accepts localhost,
     * literal IP addresses and this PC's own name; any other name is rejected.
     */
    private fun isOwnName(header: String): Boolean {
        val name = header.substringBeforeLast(':').lowercase().trim('[', ']')
        if (name == "localhost") return true
        // Any name made only of digits and dots counts as a literal address.
        if (name.matches(Regex("[0-9.]+"))) return true
        // Counts as an IPv6 literal when it holds a colon and only hex digits, colons and a zone
        // '%'.
        if (name.contains(':') && name.matches(Regex("[0-9a-f:%]+"))) return true
        // COMPUTERNAME is the Windows environment variable for the PC's name. When it is missing,
        // only localhost and literal addresses pass.
        val mine = (System.getenv("COMPUTERNAME") ?: "").lowercase()
        return mine.isNotEmpty() && (name == mine || name == "$mine.local")
    }

    /** Parses `?a=b&c=d` query parameters, URL-decoding the values. */
    private fun query(exchange: HttpExchange): Map<String, String> =
        (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun readBody(exchange: HttpExchange, most: Int): JSONObject {
        // Reads one byte more than allowed, so a body just over the limit is detected without
        // reading the rest. Example: with most 65 536, a 65 537-byte body gives 413.
        val raw = exchange.requestBody.readNBytes(most + 1)
        if (raw.size > most) throw WebError(413, "That is too much to send.")
        // An empty or blank body counts as an empty JSON object.
        val text = String(raw, Charsets.UTF_8).ifBlank { "{}" }
        // Anything that isn't a JSON object, including an array, becomes 400.
        return runCatching { JSONObject(text) }.getOrElse { throw WebError(400, "That couldn't be read.") }
    }

    /**
     * Every JSON reply and static page gets these headers. They turn off caching, MIME sniffing,
     * framing and referrers, and limit scripts and styles to this origin with images also allowed
     * from data URLs.
     */
    private fun headers(exchange: HttpExchange, type: String) {
        exchange.responseHeaders.apply {
            add("Content-Type", type)
            add("Cache-Control", "no-store")
            add("X-Content-Type-Options", "nosniff")
            add("X-Frame-Options", "DENY")
            add("Referrer-Policy", "no-referrer")
            add("Content-Security-Policy", "default-src 'self'; img-src 'self' data:")
        }
    }

    /** Sends raw bytes of the given content type with a 200 status. */
    internal fun sendPlain(exchange: HttpExchange, type: String, bytes: ByteArray) {
        // Sets the same headers as headers, except for the Content-Security-Policy.
        exchange.responseHeaders.apply {
            add("Content-Type", type)
            add("Cache-Control", "no-store")
            add("X-Content-Type-Options", "nosniff")
            add("X-Frame-Options", "DENY")
            add("Referrer-Policy", "no-referrer")
        }
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** Sends [json] with a 200 status. */
    internal fun answer(exchange: HttpExchange, json: JSONObject) = send(exchange, 200, json)

    /** Plays the given stream without a file extension. */
    internal fun playFromPhone(kind: IptvKind, id: String, name: String) =
        play(kind, id, name, extension = "")

    /**
     * Failures while writing are swallowed, for example when headers were already sent, so writing
     * an error reply cannot raise a second exception.
     */
    private fun send(exchange: HttpExchange, status: Int, json: JSONObject) {
        runCatching {
            val bytes = json.toString().toByteArray(Charsets.UTF_8)
            headers(exchange, "application/json; charset=utf-8")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }

    /**
     * Serves only these three files from /web/ on the classpath. Other paths get 404, and a file
     * missing from the classpath gets "Missing page."
     */
    private fun page(exchange: HttpExchange, path: String) {
        val (file, type) = when (path) {
            "/", "/index.html" -> "remote.html" to "text/html; charset=utf-8"
            "/remote.css" -> "remote.css" to "text/css; charset=utf-8"
            "/remote.js" -> "remote.js" to "text/javascript; charset=utf-8"
            else -> throw WebError(404, "There's nothing here.")
        }
        val bytes = WebRemote::class.java.getResourceAsStream("/web/$file")?.use { it.readBytes() }
            ?: throw WebError(404, "Missing page.")
        headers(exchange, type)
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** The current main PIN's marker, stored with each new session. */
    private fun pinMark(): String = ui { model.store.pinMark }

    private fun login(exchange: HttpExchange, body: JSONObject) {
        // Inside sign-in needs a main PIN to exist at all.
        if (!ui { model.store.hasPin }) throw WebError(403, "Set a main PIN on the PC first.")
        // Wrong PINs go through the guard, and its message, which may be a lockout, becomes the
        // 401 text.
        guard.verify { ui { model.store.checkPin(body.optString("pin")) } }?.let { throw WebError(401, it) }
        openSession(exchange, outside = false)
    }

    /**
     * Mints the session cookie and files it. Expired sessions are swept first; if the table
     * is still full, the least recently used session of the same kind is dropped.
     */
    private fun openSession(exchange: HttpExchange, outside: Boolean) {
        // 32 random bytes give a 64-character lowercase hex token.
        val token = ByteArray(32).also { rng.nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
        // Sessions idle for more than 12 hours are swept before the cap is checked.
        sessions.entries.removeIf { System.currentTimeMillis() - it.value.last > IDLE_MS }
        // At 20 or more sessions, the least recently used session of the same kind is dropped. If
        // every entry is of the other kind, nothing is removed and the new session is added
        // anyway.
        if (sessions.size >= SESSION_CAP) {
            sessions.entries.filter { it.value.outside == outside }
                .minByOrNull { it.value.last }?.let { sessions.remove(it.key) }
        }
        // The session records the PIN marker it was made with, so signedIn can end it when the PIN
        // changes.
        sessions[token] = Session(System.currentTimeMillis(), pinMark(), outside)
        // Only outside sessions carry the Secure flag.
        val secure = if (outside) "; Secure" else ""
        // HttpOnly keeps the token out of page scripts, and SameSite=Strict keeps browsers from
        // sending it with requests started by other sites.
        exchange.responseHeaders.add(
            "Set-Cookie", "controly=$token; HttpOnly; SameSite=Strict; Path=/$secure"
        )
        send(exchange, 200, JSONObject().put("ok", true))
    }

    // ---- Sign-in, arriving from outside the house ---------------------------

    /** Signing in from the internet. The two-step phone code is required,
     *  wrong tries lock out, and the outcome of each checked try lands in
     *  the PC's list of sign-ins. */
    private fun loginOutside(x: HttpExchange, body: JSONObject): Unit = synchronized(outsideLock) {
        // The caller's address goes into the sign-in list and the PC notice.
        val ip = x.remoteAddress.address.hostAddress
        // Read once, so the code check and the save below use the same secret and last step.
        val remote = ui { model.store.remote }
        // Without a PIN and two-step sign-in set up, nobody gets in from outside.
        if (!ui { model.store.hasPin } || !remote.twoStepSetUp) {
            throw WebError(403, "Set up two-step sign-in at the PC first.")
        }
        // An active lockout refuses the request before any PIN is checked.
        outsideGuard.locked()?.let { throw WebError(429, it) }

        // PIN and code are cut to 20 and 12 characters before they are checked.
        val pin = body.optString("pin").take(20)
        val code = body.optString("code").take(12)
        // Match the PIN first, so a bad PIN tells you only that, and a good
        // PIN finds out separately that the code is wrong.
        val pinOk = ui { model.store.checkPin(pin) }
        // A good PIN with no code does not go through outsideGuard, so asking for the code never
        // counts as a wrong try.
        if (pinOk && code.isBlank()) {
            // A good PIN with no code: ask for the code.
            send(x, 200, JSONObject().put("step", "code"))
            return
        }
        var used: Long? = null
        // The lambda succeeds only with a good PIN and a code that Totp.matching accepts. used
        // keeps the matched step for saving.
        val left = outsideGuard.verify {
            used = if (pinOk) Totp.matching(remote.totpSecret, code, remote.totpLast) else null
            used != null
        }
        if (left != null) {
            ui {
                // Name which wrong answer it was.
                val why = when {
                    left.contains("Locked") -> "locked out"
                    pinOk -> "wrong two-step code"
                    else -> "wrong PIN"
                }
                SignIns.record(model.store, ip, ok = false, note = why)
                if (left.contains("Locked")) {
                    model.notice = "Web remote: locked after wrong tries from outside your home ($ip)"
                }
            }
            // With a good PIN the guard's " Wrong PIN." wording is removed, and the reply speaks
            // of the code instead.
            val reason = if (pinOk) "That code isn't right. Codes change every 30 seconds. $left".replace(" Wrong PIN.", "")
            else left
            throw WebError(401, reason)
        }
        // Copied into a val so the block below reads a stable value.
        val step = used
        ui {
            // The matched step is saved as totpLast and passed to Totp.matching on the next
            // outside sign-in.
            model.store.saveRemote(model.store.remote.copy(totpLast = step!!))
            SignIns.record(model.store, ip, ok = true, note = "signed in")
            model.notice = "Web remote sign-in from outside your home: $ip"
        }
        // Only now is an outside session created, with the Secure cookie.
        return openSession(x, outside = true)
    }

    // ---- Pointer -------------------------------------------------------------

    /** One mouse command from the web remote's pad. */
    fun pointer(body: JSONObject): JSONObject {
        // PointerAsk.read returns null for an action it doesn't know, which becomes 400.
        val ask = PointerAsk.read(body.optString("do"), body.optInt("dx"), body.optInt("dy"),
            body.optString("text"))
            ?: throw WebError(400, "No such button.")
        // Someone must be watching and allowed to use Web; the command
        // counts as activity and wakes a covered screen.
        ui {
            // The checks run on the event thread. Activity is recorded only after both pass.
            if (model.store.profiles.isNotEmpty() && model.store.active == null)
                throw WebError(409, "Choose who's watching first.")
            if (!model.canOpen(Section.Web)) throw WebError(403, "The person signed in on the PC can't use Web.")
            model.lastInput = System.currentTimeMillis()
            if (model.covered) model.wake()
        }
        // There is one real hardware cursor, and two visits at once would
        // pull it in opposite directions.
        synchronized(pointerLock) { side.controls.pointer(ask) }?.let { throw WebError(409, it) }
        // Closing also brings the app back from aside.
        if (ask.action == "close") ui { model.aside = false; model.comeBack() }
        // A new {"ok": true} object is built on each read of ok.
        return ok
    }

    // ---- Request checks -----------------------------------------------------

    /** Whether this request removes or stops a recording. */
    private fun deletesRecording(path: String, body: JSONObject): Boolean = when (path) {
        "/api/recordings/cancel", "/api/recordings/delete",
        "/api/recordings/stop", "/api/recordings/remove" -> true
        // Recording a single programme that is already scheduled or
        // running counts as taking it away.
        "/api/record" -> !body.optBoolean("series") && ui {
            // The programme is identified by channel id and start time, for the schedule lookup
            // and for the running recording's "Programme:" key.
            val channel = body.optString("channel")
            val start = body.optLong("start")
            Schedule.find(model.store, channel, start) != null ||
                Recorder.runningFor("Programme:$channel:$start") != null
        }
        else -> false
    }

    /** Requests that only a visit from inside the home may make. */
    private fun homeOnly(path: String, body: JSONObject): Boolean =
        path in listOf(
            "/api/pc/windows", "/api/pc/system", "/api/pc/folders", "/api/pc/discover",
            "/api/cameras", "/api/pc/general", "/api/pc/profiles", "/api/pc/programs",
            "/api/pc/licence", "/api/pc/recordfolder", "/api/pc/apps", "/api/pc/remote",
            "/api/pc/network", "/api/pc/crashes", "/api/pc/sharing", "/api/pc/ring",
            "/api/plex", "/api/plex/link", "/api/plex/test", "/api/plex/disconnect",
            "/api/pc/playback", "/api/reset", "/api/key", "/api/open",
            "/api/pointer", "/api/signin",
        ) ||
            path.startsWith("/api/settings/") ||
            path == "/api/ha" && body.optString("do") != "set"

    // ---- Authentication -----------------------------------------------------

    private fun token(x: HttpExchange): String? =
        x.requestHeaders["Cookie"].orEmpty()
            .flatMap { it.split(';') }
            .map { it.trim() }
            .firstOrNull { it.startsWith("controly=") }
            ?.substringAfter('=')

    /** Is this a signed-in browser still inside its window? Every check
     *  renews it. A visit signed in from one side (inside or outside the
     *  home) does not count on the other. */
    private fun signedIn(x: HttpExchange, outside: Boolean): Boolean {
        // No cookie or an unknown token means not signed in.
        val key = token(x) ?: return false
        val session = sessions[key] ?: return false
        // A session of the other kind is refused but left in place, so it still works on its own
        // side.
        if (session.outside != outside) return false
        val now = System.currentTimeMillis()
        // A 12 hour limit, and dead the moment the PIN changes.
        if (now - session.last > 43_200_000L || session.pinMark != pinMark()) {
            sessions.remove(key)
            return false
        }
        // Every successful check restarts the 12-hour window.
        session.last = now
        return true
    }

    // ---- Talking to the UI ---------------------------------------------------

    /** Run something on the Swing thread and wait for the answer.
     *  Handlers stay linear: read, change, reply. */
    internal fun <T> ui(block: () -> T): T {
        // On the event thread the block runs at once, since invokeAndWait cannot be called from
        // that thread.
        if (SwingUtilities.isEventDispatchThread()) return block()
        var result: Result<T>? = null
        // runCatching captures whatever the block throws, so a WebError raised on the event thread
        // reaches the handler thread with its status intact.
        SwingUtilities.invokeAndWait { result = runCatching(block) }
        // Throws the captured exception again on the caller's thread.
        return result!!.getOrThrow()
    }

    // ---- Handlers ------------------------------------------------------------

    private val ok: JSONObject
        get() = JSONObject().put("ok", true)
    /**
     * Reply for handlers that show the user a message.
     */
    private fun said(message: String) = JSONObject().put("ok", true).put("message", message)
    private fun <T> array(items: List<T>, row: (T) -> JSONObject): JSONArray =
        JSONArray(items.map(row))

    /** Someone must be chosen as watching, and allowed to open this tab. */
    internal fun needSomeone(tab: Section) {
        // Reads the model, so callers reach it from inside ui. When there are profiles, one must
        // be chosen before anything plays.
        if (model.store.profiles.isNotEmpty() && model.store.active == null)
            throw WebError(409, "Choose who's watching first.")
        if (!model.canOpen(tab)) throw WebError(403, "The person signed in on the PC can't use ${tab.title}.")
    }

    /**
     * An unknown profile id becomes 404.
     */
    private fun profile(id: String): Profile = model.store.profiles.find { it.id == id }
        ?: throw WebError(404, "No such profile.")

    internal fun favouriteJson(f: Favourite) = JSONObject()
        .put("kind", f.kind.name).put("id", f.id).put("name", f.name).put("extension", f.extension)

    /** This round of movie night: each film with its votes, and whether this person may watch it. */
    private fun movieNightJson(): JSONObject {
        // Read on the event thread, since every caller wraps this in ui.
        val night = model.movieNight
        return JSONObject().put("candidates", array(night.candidates) { film ->
            favouriteJson(film).put("key", film.key).put("votes", night.votes[film.key] ?: 0)
                .put("allowed", Ratings.allowed(film.name, false, model.maxAge))
        })
    }

    /** Play a channel or film, or open a series' page, on the PC. */
    private fun play(kind: IptvKind, id: String, name: String, extension: String) {
        // Every kind counts as Live TV for the permission check.
        needSomeone(Section.LiveTv)
        model.wake()
        model.popups.clear()
        when (kind) {
            // The channel is given as a one-item list, with the number set to 0.
            IptvKind.Live -> model.watchChannel(listOf(IptvChannel(id, 0, name)), IptvChannel(id, 0, name))
            IptvKind.Movies -> {
                model.section = Section.LiveTv
                // The extension keeps only letters and digits, up to five. Example: ".mkv" becomes
                // "mkv", and an empty one becomes "mp4".
                model.watching = model.filmVideo(id, name, extension.filter { c -> c.isLetterOrDigit() }
                    .take(5).ifEmpty { "mp4" }, "")
            }
            IptvKind.Series -> {
                // A series opens its page and stops whatever was playing, rather than starting
                // playback.
                model.watching = null
                model.live.clear()
                model.live.choice = HubChoice.Series
                // The series' page rather than playing it.
                model.live.series = IptvItem(id, name, extension, "")
                model.section = Section.LiveTv
            }
        }
    }

    /** Accepts only an id of letters, digits, '_' and '-', up to 40 long. */
    private fun idOf(s: String): String =
        if (s.matches(Regex("[A-Za-z0-9_-]{1,40}"))) s
        else throw WebError(400, "That isn't one of your channels or films.")

    /** Runs on a background thread - never call the model from it without [ui]. */
    private fun route(path: String, post: Boolean, body: JSONObject, query: Map<String, String>): JSONObject {

        // Builds a snapshot on the event thread. The tabs leave out Settings and anything the
        // person signed in cannot open, and needsPin comes from canSee with the current rules.
        fun getState(): JSONObject = ui {
            val item = model.watching
            val screen = player()
            JSONObject()
                .put("who", model.store.active?.name ?: JSONObject.NULL)
                .put("section", model.section.title)
                .put("watching", item?.title ?: JSONObject.NULL)
                .put("live", item is Watching.Channel)
                .put("volume", model.allowedVolume)
                .put("station", screen?.station?.name ?: JSONObject.NULL)
                .put("recording", Recorder.running.size)
                .put("sleep", if (model.sleep.endsAt == 0L) "" else model.sleep.leftText())
                .put("tabs", org.json.JSONArray(
                    Section.entries.filterNot { it == Section.Settings }
                        .filter { model.canOpen(it) }
                        .map { it.title },
                ))
                .put("profiles", array(model.store.profiles) { profile ->
                    JSONObject()
                        .put("id", profile.id)
                        .put("name", profile.name)
                        .put("avatar", profile.avatar)
                        .put("kid", profile.isKid)
                        .put("locked", profile.hasPin)
                        .put("needsPin", !canSee(profile, model.rules))
                })
        }

        return when {
            path == "/api/logout" && post -> {
                // Clears the whole session table, inside and outside visits alike.
                sessions.clear()
                ok
            }
            path == "/api/state" -> getState()
            // An empty id signs in nobody, so the null reaches model.signIn and no greeting
            // follows.
            path == "/api/signin" && post -> ui {
                model.wake()
                val who = body.optString("id")
                    .takeIf { it.isNotEmpty() }?.let { profile(it) }
                model.signIn(who)
                who?.let { model.greet(it) }
                ok
            }
            path == "/api/open" && post -> ui {
                // Tabs are matched by their title, and Settings can never be opened this way.
                val tab = Section.entries.firstOrNull {
                    it.title == body.optString("tab") && it != Section.Settings
                } ?: throw WebError(404, "No such tab.")
                needSomeone(tab)
                model.popups.clear()
                model.watching = null
                model.open(tab)
                ok
            }
            path == "/api/pointer" && post -> pointer(body)
            // Only the keys in REMOTE_KEYS pass. A covered screen only wakes, so the first press
            // is not acted on.
            path == "/api/key" && post -> ui {
                val key = body.optString("key")
                if (key !in REMOTE_KEYS) throw WebError(400, "No such button.")
                when {
                    model.covered -> model.wake()
                    key == "back" -> model.back()
                    else -> press(key)
                }
                model.lastInput = System.currentTimeMillis()
                ok
            }
            // The skip buttons act only on a video, and the channel buttons only on a live
            // channel. Example: skipSeconds 10 skips by ±10 000 ms.
            path == "/api/player" && post -> ui {
                val item = model.watching
                val screen = player()
                when (body.optString("do")) {
                    "pause" -> if (item is Watching.Video) screen?.togglePause()
                    "back10" -> if (item is Watching.Video) screen?.skip(
                        -model.store.prefs.skipSeconds * 1000L,
                    )
                    "on30" -> if (item is Watching.Video) screen?.skip(
                        model.store.prefs.skipSeconds * 1000L,
                    )
                    "louder", "quieter" -> {
                        // Volume moves by 5 each press, and then allowedVolume, not the raw
                        // volume, goes to the player and the radio.
                        model.changeVolume(
                            model.volume + if (body.optString("do") == "louder") 5 else -5,
                        )
                        screen?.setVolume(model.allowedVolume)
                        screen?.setRadioVolume(model.allowedVolume)
                    }
                    "channelUp" -> if (item is Watching.Channel) {
                        model.watching = item.step(1)
                    }
                    "channelDown" -> if (item is Watching.Channel) {
                        model.watching = item.step(-1)
                    }
                    "fullscreen" -> model.fullScreen = !model.fullScreen
                    "stop" -> {
                        // Stop closes the handover, clears what is watching, and stops the radio.
                        model.handover?.close()
                        model.watching = null
                        model.stopRadio()
                    }
                    else -> throw WebError(400, "No such button.")
                }
                ok
            }

            path == "/api/sleep" && post -> ui {
                // 0 turns the timer off. Any other value must be one of sleepChoices.
                val minutes = body.optInt("minutes")
                if (minutes == 0) {
                    model.sleep.cancel()
                } else {
                    if (minutes !in sleepChoices) throw WebError(400, "No such time.")
                    model.sleep.start(minutes)
                }
                said(
                    if (minutes == 0) "Sleep timer off."
                    else "Everything will stop in $minutes minutes.",
                )
            }

            path == "/api/remind" && post -> ui {
                // The programme's title is cut to 160 characters and its description left empty.
                // toggle returns the message shown to the user.
                val item = IptvProgramme(
                    body.optString("title").take(160),
                    body.optLong("start"),
                    body.optLong("end"),
                    "",
                )
                said(
                    Reminders.toggle(
                        model.store,
                        IptvChannel(
                            idOf(body.optString("channel")),
                            0,
                            body.optString("channelName").take(120),
                        ),
                        item,
                    ),
                )
            }

            // A remove id deletes that event. Otherwise a new event is added with a fresh UUID.
            path == "/api/events" && post -> ui {
                val remove = body.optString("remove")
                if (remove.isNotEmpty()) {
                    model.store.saveEvents(model.store.events.filterNot { it.id == remove })
                } else {
                    val name = body.optString("name").trim().take(40)
                    // Both the date and the name are checked before anything is saved.
                    val date = Countdowns.readDate(body.optString("date"))
                        ?: throw WebError(400, "Type the date like 25/12/2026.")
                    if (name.isEmpty()) throw WebError(400, "Give the event a name.")
                    model.store.saveEvents(
                        model.store.events + FamilyEvent(
                            java.util.UUID.randomUUID().toString(),
                            name,
                            date,
                            body.optBoolean("yearly"),
                            "\uD83C\uDF89",
                        ),
                    )
                }
                said("Saved.")
            }

            // The client comes from the event thread. The network call runs on the IO dispatcher
            // while this handler thread blocks, and the hidden set is read back on the event
            // thread.
            path == "/api/categories" && !post -> {
                val kind = IptvKind.entries.firstOrNull { it.name == query["kind"] }
                    ?: throw WebError(400, "Which categories?")
                val client = ui { model.client }
                val all = try {
                    runBlocking {
                        withContext(Dispatchers.IO) { client.categories(kind) }
                    }
                } catch (caught: IptvException) {
                    // Errors from the service become 409 with its message.
                    throw WebError(409, caught.message ?: "The categories couldn't be loaded.")
                }
                ui {
                    val off = model.store.hidden[kind] ?: emptySet()
                    JSONObject().put("categories", array(all) { category ->
                        JSONObject()
                            .put("id", category.id).put("name", category.name)
                            .put("shown", category.id !in off)
                    })
                }
            }

            path == "/api/categories" && post -> ui {
                val kind = IptvKind.entries.firstOrNull { it.name == body.optString("kind") }
                    ?: throw WebError(400, "Which categories?")
                // Only ids that look like real ids are kept, at most 3000, before showCategories
                // changes the hidden set.
                val off = body.optJSONArray("ids")?.let { array ->
                    (0 until array.length()).map { array.optString(it) }
                        .filter { categoryId -> categoryId.matches(Regex("[A-Za-z0-9_-]{1,40}")) }
                        .take(3000)
                } ?: emptyList()
                showCategories(model.store, kind, off, body.optBoolean("show"))
                ok
            }

            // Live TV must be open to this person before the lists are shown.
            path == "/api/lists" -> ui {
                needSomeone(Section.LiveTv)
                JSONObject()
                    .put("favourites", array(model.store.favourites) { favouriteJson(it) })
                    .put("watchlist", array(model.store.watchlist) { favouriteJson(it) })
            }

            // Terms are cut to 80 characters and need at least two. routeFound runs on the Main
            // dispatcher while this thread waits, and up to 80 results go back.
            path == "/api/search" -> {
                val term = query["q"].orEmpty().trim().take(80)
                if (term.length < 2) throw WebError(400, "Type at least two letters.")
                // This thread blocks until routeFound finishes on Dispatchers.Main.
                val found = runBlocking { withContext(Dispatchers.Main) { routeFound(term) } }
                // Example breadcrumb: group "Drama" with a blank season gives "Drama", because
                // blank parts are dropped before joining with " - ".
                JSONObject().put(
                    "results",
                    array(found.take(80)) { result ->
                        JSONObject()
                            .put("kind", result.kind.name)
                            .put("id", result.id)
                            .put("name", result.name)
                            .put("extension", result.extension)
                            .put(
                                "breadcrumb",
                                listOf(result.group, result.season)
                                    .filter { it.isNotBlank() }.joinToString(" - "),
                            )
                            .put(
                                "section",
                                if (result.kind == IptvKind.Live) "Live TV" else "Movies & Series",
                            )
                            .put(
                                "screenshot",
                                JSONObject.NULL,
                            )
                    },
                )
            }

            // The kind must name an IptvKind exactly, and the id passes idOf before play runs on
            // the event thread.
            path == "/api/play" && post -> ui {
                val kind = IptvKind.entries.firstOrNull { it.name == body.optString("kind") }
                    ?: throw WebError(400, "What should play?")
                play(
                    kind,
                    idOf(body.optString("id")),
                    body.optString("name").take(160),
                    body.optString("extension"),
                )
                ok
            }
            // The permission check and the client run on the event thread, the programme fetch on
            // this handler thread.
            path == "/api/guide" -> {
                val id = idOf(query["channel"].orEmpty())
                val client = ui {
                    needSomeone(Section.LiveTv)
                    model.client
                }
                val programmes = runBlocking { programmes(client, id) }
                // Seconds, because programme start and end times are compared in seconds here.
                val now = System.currentTimeMillis() / 1000
                ui {
                    // Keeps programmes that have not ended, up to 24. now marks the one on air,
                    // and scheduled marks those already booked on this channel at the same start.
                    JSONObject().put(
                        "programmes",
                        array(programmes.filter { it.end > now }.take(24)) { item ->
                            JSONObject()
                                .put("title", item.title)
                                .put("description", item.description)
                                .put("start", item.start)
                                .put("end", item.end)
                                .put("now", item.start <= now && now < item.end)
                                .put(
                                    "scheduled",
                                    model.store.scheduled.any {
                                        it.channelId == id && it.start == item.start
                                    },
                                )
                        },
                    )
                }
            }

            path == "/api/record" && post -> ui {
                val channel = IptvChannel(
                    idOf(body.optString("channel")),
                    0,
                    body.optString("channelName").take(120),
                )
                val item = IptvProgramme(
                    body.optString("title").take(160),
                    body.optLong("start"),
                    body.optLong("end"),
                    "",
                )
                // The end must follow the start by at most 12 hours (43 200 s). Example: start
                // 1000 and end 44 201 is rejected.
                if (item.end <= item.start || item.end - item.start > 12 * 3600L) {
                    throw WebError(400, "That isn't a programme.")
                }
                // A series uses the cached guide for the channel to find later episodes. A single
                // programme goes to Schedule.toggle.
                val message = if (body.optBoolean("series")) {
                    Schedule.series(
                        model.store,
                        channel,
                        item,
                        model.library.guide[channel.id].orEmpty(),
                    )
                } else {
                    Schedule.toggle(model.store, channel, item)
                }
                said(message)
            }

            // The folder is read on the event thread, the files are listed on this thread, and the
            // JSON is built back on the event thread.
            path == "/api/recordings" -> {
                val folder = ui { model.store.prefs.recordFolder }
                val saved = savedRecordings(folder)
                ui {
                    // Files still being written are left out of saved. saved is capped at 200.
                    val saving = Recorder.running.map { job -> job.file }.toSet()
                    JSONObject()
                        .put("coming", array(model.store.scheduled) { job ->
                            JSONObject().put("id", "s:${job.id}")
                                .put("channel", job.channelName)
                                .put("title", job.title)
                                .put("start", job.start)
                                .put("end", job.end)
                                .put("active", false)
                        })
                        .put("running", array(Recorder.running) { job ->
                            JSONObject().put("id", job.id).put("channel", job.channel)
                                .put("title", job.title)
                                .put("bytes", job.file.length())
                                .put("active", true)
                        })
                        .put("saved", array(saved.filter {
                            it !in saving
                        }.take(200)) { file ->
                            JSONObject()
                                .put("id", "f:${file.name}")
                                .put("channel", file.nameWithoutExtension)
                                .put("title", file.name)
                                .put("bytes", file.length())
                                .put("started", file.lastModified())
                                .put("active", false)
                        })
                }
            }

            path == "/api/recordings/all" -> {
                val folder = ui { model.store.prefs.recordFolder }
                val saved = savedRecordings(folder)
                ui { recordingsJson(model.store, saved) }
            }

            path == "/api/recordings/remove" && post -> {
                val folder = ui { model.store.prefs.recordFolder }
                val saved = savedRecordings(folder)
                // A non-null answer from removeRecording is a message, and becomes 409.
                val problem = ui {
                    removeRecording(
                        model.store, saved, body.optString("id"),
                        body.optBoolean("whole"),
                    )
                }
                if (problem != null) throw WebError(409, problem)
                ok
            }

            path == "/api/recordings/cancel" && post -> ui {
                // Schedule ids carry the "s:" prefix that /api/recordings hands out.
                Schedule.remove(model.store, "s:" + body.optString("id"))
                ok
            }
            path == "/api/recordings/stop" && post -> ui {
                Recorder.running.firstOrNull { it.id == body.optString("id") }?.stop()
                ok
            }
            path == "/api/recordings/delete" && post -> {
                val folder = ui { model.store.prefs.recordFolder }
                // The name must match a file in the recording folder listing, so no other path can
                // be named.
                val file = savedRecordings(folder).firstOrNull {
                    it.name == body.optString("name")
                } ?: throw WebError(404, "That recording isn't there.")
                // Only files the recorder named itself may be deleted from here.
                if (!Recorder.isOwnName(file.name)) {
                    throw WebError(403, "Controly TV didn't save that file, so delete it on the PC.")
                }
                // delete() returns false rather than throwing, which is reported as 409.
                if (!file.delete()) throw WebError(409, "It couldn't be deleted. Is it still playing or being saved?")
                ok
            }

            path == "/api/radio" -> ui {
                JSONObject().put(
                    "stations",
                    array(model.store.radioFavourites) { station ->
                        JSONObject().put("name", station.name)
                            .put("url", station.url).put("logo", station.icon.ifEmpty { JSONObject.NULL })
                    },
                )
            }
            path == "/api/radio/play" && post -> ui {
                needSomeone(Section.Radio)
                // Only a station saved in the favourites can be played, matched by its url.
                val station = model.store.radioFavourites
                    .firstOrNull { it.url == body.optString("url") }
                    ?: throw WebError(404, "That station isn't in your favourites.")
                // Clears what is watching before the radio starts.
                model.watching = null
                (player() ?: throw WebError(409, "Install VLC on the PC to play radio."))
                    .playRadio(station, model.allowedVolume)
                ok
            }

            path == "/api/playerlight" && !post -> ui {
                val skins = pcPlayerLights(model.store)
                // The options come from the lights that pcPlayerLights finds in the store.
                val options = PlayerLight.choices(skins)
                JSONObject()
                    .put("choice", PlayerLight.chosen(model.store.playerLight, skins) ?: "")
                    .put("options", org.json.JSONArray(options.map {
                        JSONObject().put("id", it.id).put("name", it.name)
                    }))
            }

            path == "/api/playerlight" && post -> ui {
                val asked = body.optString("choice")
                val options = PlayerLight.choices(pcPlayerLights(model.store))
                // The choice must be one of the current options, otherwise 404.
                if (options.none { it.id == asked }) throw WebError(404, "No such light.")
                model.store.playerLight = asked
                JSONObject().put("ok", true).put("message", "Saved.")
            }

            path == "/api/cinema" && !post -> ui {
                val choice = model.store.cinema
                choice.toJson().put("options", org.json.JSONArray(
                    CinemaChoice.dimmable(pcPlayerLights(model.store)).map {
                        JSONObject().put("id", it.id).put("name", it.name)
                    },
                ))
            }

            path == "/api/cinema/test" && post -> {
                // Waits up to 25 seconds for the lights to answer.
                val done = java.util.concurrent.CountDownLatch(1)
                var message = "The lights are taking too long to answer."
                // tryIt starts on the event thread. Its callback sets message and releases the
                // latch.
                ui {
                    CinemaPc.tryIt(model) { outcome ->
                        message = outcome
                        done.countDown()
                    }
                }
                // If 25 seconds pass with no answer, the default message goes back, still with ok
                // true.
                done.await(25, java.util.concurrent.TimeUnit.SECONDS)
                JSONObject().put("ok", true).put("message", message)
            }

            path == "/api/cinema" && post -> ui {
                model.store.cinema = CinemaChoice.from(body)
                JSONObject().put("ok", true).put("message", "Saved.")
            }

            // Each light is asked in turn on this handler thread. A failing light gets an error
            // field, and the list still comes back.
            path == "/api/lights" -> {
                val setup = ui { model.store.tapo }
                JSONObject().put(
                    "lights",
                    org.json.JSONArray(setup.devices.map { device ->
                        val out = JSONObject().put("id", device.id).put("name", device.name)
                        try {
                            val state = Tapo.state(device.host, setup.email, setup.password)
                            out.put("on", state.on).put("brightness", state.brightness)
                        } catch (caught: Exception) {
                            out.put("error", Tapo.describe(caught))
                        }
                    }),
                )
            }

            path == "/api/lights/set" && post -> {
                val setup = ui { model.store.tapo }
                val device = setup.devices.firstOrNull { it.id == body.optString("id") }
                    ?: throw WebError(404, "No such light.")
                // Only fields present in the body are sent. An absent on or brightness is passed
                // as null.
                try {
                    Tapo.set(
                        device.host, setup.email, setup.password,
                        if (body.has("on")) body.optBoolean("on") else null,
                        if (body.has("brightness")) body.optInt("brightness") else null,
                    )
                } catch (caught: Exception) {
                    throw WebError(409, Tapo.describe(caught))
                }
                ok
            }

            path == "/api/movienight" && !post -> ui { movieNightJson() }
            path == "/api/movienight" && post -> ui {
                val night = model.movieNight
                when (body.optString("do")) {
                    "new" -> {
                        // Candidates come from every library list whose key starts with "Movies".
                        val films = model.library.items
                            .filterKeys { it.startsWith("Movies") }.values.flatten()
                            .map {
                                Favourite(
                                    IptvKind.Movies, it.id, it.name,
                                    it.poster, it.extension,
                                )
                            }
                        night.start(model.store.everyonesSaved(), films)
                        // Fetch ratings for the candidates in the background.
                        if (model.maxAge < 99) {
                            val client = model.client
                            val wanted = night.candidates.map { it.id to it.name }
                            thread { runBlocking { prefetchRefs(client, wanted) } }
                        }
                        movieNightJson()
                    }
                    "vote" -> {
                        night.vote(body.optString("key"))
                        movieNightJson()
                    }
                    "winner" -> {
                        needSomeone(Section.LiveTv)
                        // The winner is chosen only from films allowed at maxAge, and 409 means
                        // none remain.
                        val allowed = night.candidates
                            .filter { Ratings.allowed(it.name, false, model.maxAge) }
                        val film = night.winner(allowed)
                            ?: throw WebError(409, "There are no films to choose from.")
                        play(IptvKind.Movies, film.id, film.name, film.extension)
                        movieNightJson()
                    }
                    else -> throw WebError(400, "No such button.")
                }
            }

            // The whole family's world in one trip.
            path == "/api/family" && !post -> ui {
                // Everything is read in one event-thread block, so the reply is a single
                // consistent snapshot.
                JSONObject()
                    .put("rewards", getRewardText(model.store))
                    .put("events", array(model.store.events) { event ->
                        JSONObject()
                            .put("id", event.id)
                            .put("name", event.name)
                            .put("date", Countdowns.isoDate(event.date))
                            .put("recurring", event.yearly)
                            .put(
                                "days",
                                Countdowns.days(event, Countdowns.todayUtc()),
                            )
                    })
                    .put("people", array(model.store.profiles) { who ->
                        JSONObject()
                            .put("id", who.id)
                            .put("name", who.name)
                            .put("avatar", who.avatar)
                            .put("kid", who.isKid)
                            .put("birthday", who.birthDate)
                            .put("age", Countdowns.ageNow(who.birthDate)
                                ?.takeIf { year -> year in 0..120 } ?: JSONObject.NULL)
                            .put(
                                "nextBirthday",
                                Countdowns.nextBirthday(who.birthDate, Countdowns.todayUtc())
                                    ?: JSONObject.NULL,
                            )
                            .put("stars", getStars(model.store, who.id))
                            .put("chores", array(Chores.ordered(Chores.of(model.store, who.id))) { chore ->
                                JSONObject()
                                    .put("name", chore.text)
                                    .put("done", Chores.done(chore))
                                    .put("streak", chore.best)
                                    .put("today", Chores.onToday(chore))
                            })
                            .put("words", array(LearnStore.words(model.store, who.id)) { word ->
                                JSONObject().put("word", word.word)
                                    .put("correct", word.correct)
                                    .put("total", word.total)
                            })
                    })
            }

            path == "/api/family/person" && post -> ui {
                // An unknown person id stops the request with 404 before anything is saved.
                val who = profile(body.optString("id"))
                if (body.has("birthday")) {
                    val text = body.optString("birthday").trim()
                    // An empty birthday clears it. Any other text must parse, or nothing is saved.
                    val date = if (text.isEmpty()) "" else Countdowns.readDate(text)
                        ?: throw WebError(400, "Type the birthday like 25/12/2015.")
                    model.store.saveProfiles(
                        model.store.profiles.map {
                            if (it.id == who.id) it.withBirthDate(date) else it
                        },
                    )
                }
                // Chores are split on commas, and words on commas, semicolons and spaces.
                if (body.has("chores")) setChoreTexts(
                    model.store, who.id, body.optString("chores").split(','),
                )
                if (body.has("words")) LearnStore.setWords(
                    model.store, who.id, body.optString("words").split(',', ';', ' '),
                )
                if (body.has("stars")) setStars(model.store, who.id, body.optInt("stars"))
                said("Saved.")
            }

            path == "/api/family/rewards" && post -> ui {
                // Reward text is cut to 700 characters.
                setRewardText(model.store, body.optString("rewards").take(700))
                said("Saved.")
            }

            path == "/api/settings" && !post -> ui {
                val prefs = model.store.prefs
                // For the service login, the AI key and the lights account it sends only whether a
                // secret is saved, never the secret itself.
                JSONObject()
                    .put("iptv", JSONObject()
                        .put("server", model.store.iptv.server)
                        .put("username", model.store.iptv.username)
                        .put("hasPassword", model.store.iptv.password.isNotEmpty()))
                    .put("ai", JSONObject()
                        .put("provider", prefs.aiProvider)
                        .put("hasKey", model.store.aiKey().isNotEmpty())
                        .put("speak", prefs.aiSpeak)
                        .put("pin", prefs.aiRequirePin)
                        .put("providers", array(AiProvider.entries) { who ->
                            JSONObject().put("id", who.name).put("name", who.label)
                        }))
                    .put("theme", prefs.skin)
                    .put("themes", array(skins) { JSONObject().put("id", it.id).put("name", it.name) })
                    .put("bedtime", JSONObject().put("on", prefs.bedtimeEnabled)
                        .put("from", prefs.bedtimeStartMinutes)
                        .put("to", prefs.bedtimeEndMinutes))
                    .put("recordMinutes", prefs.recordMinutes)
                    .put("saverMinutes", prefs.saverMinutes)
                    .put("games", JSONObject().put("fullScreen", prefs.gameFullScreen)
                        .put("options", array(retroOptions) { option ->
                            JSONObject().put("id", option.id).put("name", option.name)
                                .put("blurb", option.blurb)
                                .put("choices", org.json.JSONArray(
                                    option.choices.map { JSONObject().put("id", it.first).put("name", it.second) },
                                ))
                                .put("selected", option.read(prefs))
                        }))
                    .put("tapo", JSONObject()
                        .put("email", model.store.tapo.email)
                        .put("hasPassword", model.store.tapo.password.isNotEmpty())
                        .put("lights", array(model.store.tapo.devices) { device ->
                            JSONObject().put("name", device.name).put("host", device.host)
                        }))
            }

            path == "/api/settings/iptv" && post -> ui {
                val current = model.store.iptv
                model.store.saveIptv(
                    IptvConfig(
                        server = body.optString("server").trim().take(300),
                        username = body.optString("username").trim().take(120),
                        // An empty password keeps the saved one.
                        password = body.optString("password").take(120).ifEmpty { current.password },
                    ),
                )
                said("IPTV login saved.")
            }

            path == "/api/settings/ai" && post -> ui {
                val patch = JSONObject()
                // Changing the provider also clears aiModel.
                if (body.has("provider")) patch.put("aiProvider", body.optString("provider")).put("aiModel", "")
                if (body.has("speak")) patch.put("aiSpeak", body.optBoolean("speak"))
                if (body.has("pin")) patch.put("aiRequirePin", body.optBoolean("pin"))
                model.store.savePrefs(model.store.prefs.with(patch))
                val key = body.optString("key").trim().take(300)
                // The patch is saved first, so a key sent together with a new provider is filed
                // under the new one.
                if (key.isNotEmpty()) model.store.saveAiKey(model.store.prefs.aiProvider, key)
                said("Saved.")
            }

            path == "/api/settings/look" && post -> ui {
                val patch = JSONObject()
                if (body.has("theme")) patch.put("skin", body.optString("theme"))
                if (body.has("bedtimeOn")) patch.put("bedtimeEnabled", body.optBoolean("bedtimeOn"))
                if (body.has("from")) patch.put("bedtimeStartMinutes", body.optInt("from"))
                if (body.has("to")) patch.put("bedtimeEndMinutes", body.optInt("to"))
                if (body.has("recordMinutes")) patch.put("recordMinutes", body.optInt("recordMinutes"))
                // The reply field saverMinutes is saved under the pcSaverMinutes key.
                if (body.has("saverMinutes")) patch.put("pcSaverMinutes", body.optInt("saverMinutes"))
                model.store.savePrefs(model.store.prefs.with(patch))
                said("Saved.")
            }

            path == "/api/settings/games" && post -> ui {
                var current = model.store.prefs
                if (body.has("fullScreen")) current = current.copy(gameFullScreen = body.optBoolean("fullScreen"))
                body.optJSONObject("options")?.let { options ->
                    for (option in retroOptions) if (options.has(option.id)) {
                        current = current.copy(
                            retroOptions = current.retroOptions.setRetroChoice(
                                option.id, options.optString(option.id),
                            ),
                        )
                    }
                }
                model.store.savePrefs(current)
                said("Saved.")
            }

            path == "/api/settings/tapo" && post -> ui {
                val current = model.store.tapo
                var updated = current
                // Email and password change together. An empty password keeps the saved one.
                if (body.has("email")) updated = updated.copy(
                    email = body.optString("email").trim().take(120),
                    password = body.optString("password").take(100).ifEmpty { current.password },
                )
                if (body.has("host")) {
                    val host = cleanLightHost(body.optString("host"))
                        ?: throw WebError(400, "That address doesn't look right.")
                    val light = TapoDevice(
                        java.util.UUID.randomUUID().toString(),
                        body.optString("name").trim().take(40).ifBlank { host },
                        host,
                    )
                    // A new light replaces any saved light with the same host. Its name falls back
                    // to the host.
                    updated = updated.copy(
                        devices = updated.devices.filterNot { it.host == host } + light,
                    )
                }
                // Removal runs after the add, by device id.
                if (body.has("remove")) updated = updated.copy(
                    devices = updated.devices.filterNot { it.id == body.optString("remove") },
                )
                model.store.saveTapo(updated)
                said("Saved.")
            }

            else -> pc.route(path, post, body)
                ?: free.route(path, post, body, query)
                ?: throw WebError(404, "There's nothing here.")
        }
    }

    companion object {
        /**
         * The plain listener's default port.
         */
        const val DEFAULT_PORT = 8765
        private const val MAX_BODY = 65536
        private const val MAX_DOORBELL_BYTES = 3000000
        private const val DOORBELL_COOLDOWN_MS = 3000L
        /**
         * 12 hours in milliseconds, the same window signedIn uses.
         */
        private const val IDLE_MS = 43200000L
        /**
         * The number of sessions at which openSession starts dropping the least recently used
         * session of the same kind.
         */
        private const val SESSION_CAP = 20

        /**
         * The only keys /api/key accepts.
         */
        val REMOTE_KEYS: Set<String> = setOf("up", "down", "left", "right", "ok", "back")

        /** Loopback, private, link-local, or an IPv6 unique local address (fc00::/7). */
        fun isHomeAddress(address: InetAddress): Boolean {
            // Site-local means the IPv4 private ranges 10/8, 172.16/12 and 192.168/16, plus the
            // IPv6 site-local prefix.
            if (!address.isLoopbackAddress && !address.isSiteLocalAddress && !address.isLinkLocalAddress) {
                // IPv6 unique local addresses (fc00::/7) count as home too.
                val bytes = address.address
                // Example: fd12:: has first byte 0xfd, and 0xfd & 0xfe = 0xfc, so it counts.
                // 2001:: gives 0x20 and does not. Public IPv4 has four bytes and fails the length
                // test.
                return bytes.size == 16 && (bytes[0].toInt() and 0xfe) == 0xfc
            }
            return true
        }
    }
}
