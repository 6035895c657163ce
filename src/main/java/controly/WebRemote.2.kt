package controly

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.swing.SwingUtilities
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
class WebRemote(
    private val model: AppModel,
    private val guard: WebPinGuard,
    private val pc: WebPc,
    private val settingsPages: WebSettings = WebSettings(),
    private val oldTv: OldTvPage,
    private val phone: WebPhone = WebPhone(),
) {
    // The same page, behind a certificate, for use from outside. It only
    // answers to your own hostname.
    private var secure: HttpServer? = null
    private var server: HttpServer? = null
    private val sessions = ConcurrentHashMap<String, Session>()

    companion object {
        // Loopback, private, link-local, and IPv6 unique local (fc00::/7) addresses.
        fun isHomeAddress(address: InetAddress): Boolean {
            // For IPv4, site-local covers 10/8, 172.16/12 and 192.168/16.
            if (address.isLoopbackAddress || address.isSiteLocalAddress || address.isLinkLocalAddress) return true
            val bytes = address.address
            // fc00::/7 means the first seven bits are 1111110, so the first byte is 0xfc or 0xfd.
            // Masking with 0xfe folds both onto 0xfc. IPv4 addresses have four bytes and never
            // reach this test.
            return bytes.size == 16 && (bytes[0].toInt() and 0xfe) == 0xfc
        }
    }

    @Synchronized
    fun stop() {
        // A resolution that is waiting for the timer comes back now, not later.
        pc.revertResolution()
        server?.stop(0)
        server = null
        port = 0
        stopPhone()
        // Only home sessions end here. Sessions made through the secure page belong to it and end
        // in stopSecure.
        sessions.entries.removeIf { !it.value.outside }
    }

    // Serves the secure page. A bad certificate is a reason for the page to be
    // off, not a reason for the program not to start.
    @Synchronized
    fun startSecure() {
        // Starting twice does nothing, so restartSecure has to stop first.
        if (secure != null) return
        val settings = model.store.remote
        val cert = model.remote?.certificates ?: return
        if (!settings.enabled || !settings.twoStepSetUp || !model.store.hasPin) return
        if (!cert.goodFor(settings.host)) return
        val ssl = cert.context() ?: return
        // Any failure while creating or starting leaves secure null, so secureRunning reports
        // false and the reason is kept in problem.
        secure = runCatching {
            HttpsServer.create(InetSocketAddress(settings.port), 0).also { s ->
                s.httpsConfigurator = HttpsConfigurator(ssl)
                // The threads are daemons, so the pool never keeps the program running after the
                // rest has quit.
                s.executor = Executors.newFixedThreadPool(8) { r ->
                    Thread(r, "web-remote-secure").apply { isDaemon = true }
                }
                s.createContext("/") { handle(it, true) }
                s.start()
            }
        }.getOrElse { t ->
            problem = "The secure page couldn't start: ${t.message}"
            null
        }
    }

    val secureRunning: Boolean get() = secure != null

    @Synchronized
    fun stopSecure() {
        secure?.stop(0)
        secure = null
        // This mirrors stop: only sessions made from outside end here.
        sessions.entries.removeIf { it.value.outside }
    }

    fun restartSecure() {
        stopSecure()
        startSecure()
    }

    // A plain server on loopback that is handled as the outside page, for tests.
    @Throws(IOException::class)
    internal fun startOutsideForTest(): Int {
        // Port 0 lets the system choose a free port, which is returned to the test.
        val created = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        created.createContext("/") { handle(it, true) }
        created.start()
        // It is kept as secure so that stopSecure stops it and secureRunning sees it.
        secure = created
        return created.address.port
    }

    // The addresses phones on this network can reach us at. Ethernet and
    // Wi-Fi only — a virtual network would hand out addresses nothing else
    // can see.
    fun addresses(shown: Int = port): List<String> = runCatching {
        // If getNetworkInterfaces throws, no addresses are listed. Only IPv4 addresses are kept.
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

    private fun handle(exchange: HttpExchange, outside: Boolean, phoneOnly: Boolean = false) {
        try {
            if (outside) {
                // From outside: switched on, and asked for by the right name.
                val settings = ui { model.store.remote }
                if (!settings.enabled) throw WebError(403, "Access from outside is switched off.")
                // The port is cut off before comparing, so "host.example:8443" is compared as
                // "host.example".
                val named = exchange.requestHeaders.getFirst("Host").orEmpty().substringBeforeLast(':')
                if (!named.equals(settings.host, ignoreCase = true))
                    throw WebError(403, "Open this page using your hostname.")
                // 31,536,000 seconds is 365 days of browsers insisting on HTTPS for this host.
                exchange.responseHeaders.add("Strict-Transport-Security", "max-age=31536000")
            } else {
                if (!isHomeAddress(exchange.remoteAddress.address))
                    throw WebError(403, "Only devices on your home network can use this.")
                val named = exchange.requestHeaders.getFirst("Host").orEmpty()
                if (!isOwnName(named)) throw WebError(403, "Open this page using the PC's address.")
            }
            val path = exchange.requestURI.path

            // The phone listener answers the phone's own routes only. Listing
            // and removing phones is for the owner's page.
            val deviceRoutes = path == "/api/phone/list" || path == "/api/phone/remove"
            // The phone listener gets a 404 for anything outside /api/phone/, and for listing or
            // removing phones.
            if (phoneOnly && (!path.startsWith("/api/phone/") || deviceRoutes))
                throw WebError(404, "There's nothing here.")

            // This redirect is home only. From outside, /sharp goes on to the ordinary pages. The
            // -1 means the reply has no body.
            if (!outside && (path == "/sharp" || path == "/sharp/")) {
                exchange.responseHeaders.add("Location", "/livetv")
                exchange.sendResponseHeaders(302, -1)
                return
            }

            if (path == "/livetv" || path.startsWith("/livetv/")) {
                // Live TV's page is not reachable from outside.
                if (outside) throw WebError(404, "There's nothing here.")
                oldTv.serve(exchange, path, query(exchange))
                return
            }

            if (!path.startsWith("/api/")) {
                page(exchange, path)
                return
            }

            // The camera doorbell rings at another device's request, with no PIN
            // to give. It is home-only.
            val post = exchange.requestMethod == "POST"
            // This comes before the header and sign-in checks below, since the ringing device
            // sends neither.
            if (path == "/api/doorbell" && post && !outside && !phoneOnly) {
                doorbell(exchange)
                return
            }

            // The web remote's own pages send this header with every change.
            if (post && exchange.requestHeaders.getFirst("X-Controly") != "1")
                throw WebError(403, "Not from the web remote.")
            // Uploading a file needs more room than anything else this server takes.
            val roomToSpeak = if (post && path == "/api/freetv/file" && signedIn(exchange, outside)) 16_000_000 else 65_536
            val body = if (post) readBody(exchange, roomToSpeak) else JSONObject()

            // The phone's own routes are answered before the main PIN is asked for.
            if (path.startsWith("/api/phone/")) {
                if (outside) throw WebError(404, "There's nothing here.")
                // Pairing is for the newer app only; a browser gets told where to get it.
                if (!phoneOnly && !deviceRoutes) throw WebError(403,
                    "This Controly needs the newer Controly Remote app, which encrypts the connection. " +
                        "Update it from app.example/remote, then pair again.")
                // True means beforeSignIn has already answered.
                if (phone.beforeSignIn(exchange, path, post, body, guard)) return
                val device = phone.signedIn(exchange)
                // This is true only for a browser at home that is signed in with the main PIN, and
                // never on the phone listener.
                val onMyPc = !phoneOnly && signedIn(exchange, outside = false)
                return send(exchange, 200, phone.route(path, post, body, device, onMyPc))
            }

            if (path == "/api/login" && post) {
                if (outside) loginOutside(exchange, body) else login(exchange, body)
                return
            }

            // Everything below needs a signed-in session.
            if (!signedIn(exchange, outside)) throw WebError(401, "Enter the main PIN.")

            // Some changes can only be made at home.
            if (outside && post && homeOnly(path, body))
                throw WebError(403, "That can only be changed from your home network or at the PC.")

            when (path) {
                "/api/pc/profiles", "/api/pc/programs", "/api/pc/general", "/api/pc/licence" -> {
                    // The PC's settings pages are home-only.
                    if (outside)
                        throw WebError(403, "That can only be changed from your home network or at the PC.")
                    // A null from settingsPages means it has no such route.
                    val reply = settingsPages.route(path, post, body) ?: throw WebError(404, "There's nothing here.")
                    send(exchange, 200, reply)
                    return
                }
                "/api/cameras" -> {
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
                            model.store.saveDoorbellToken(newDoorbellToken())
                            "New secret made."
                        }
                        "corner" -> ui {
                            model.showInCorner(body.optString("id"))
                            // Whether corner is empty after the call is what tells off from on.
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
                    val done = try {
                        CameraWebPage.handle(body,
                            { ui { model.store.cameras } },
                            { changed -> ui { model.store.saveCameras(changed) } },
                            WindowsShares::discover)
                    } catch (e: CameraException) {
                        // The camera setup's own message goes to the browser as a 400.
                        throw WebError(400, e.message.orEmpty())
                    }
                    send(exchange, 200, done)
                    return
                }
                "/api/reset" -> if (post) {
                    // Only the exact text RESET lets the reset go on.
                    if (body.optString("confirm") != "RESET")
                        throw WebError(400, "Type RESET in capitals to confirm.")
                    // The PIN is cut to 20 characters before it is checked. guard.verify gives
                    // back a message when it refuses, and that becomes a 403.
                    val pin = body.optString("pin").take(20)
                    guard.verify { ui { model.store.checkPin(pin) } }?.let { throw WebError(403, it) }
                    send(exchange, 200, JSONObject().put("ok", true).put("message",
                        "Resetting. This page stops working until the PC is set up again."))
                    // Later, and on the EDT: the reply goes out before the reset starts.
                    Thread {
                        // The 1.5-second wait lets the reply and the close in finally happen
                        // before the reset starts.
                        runCatching { Thread.sleep(1500) }
                        SwingUtilities.invokeLater { model.performReset() }
                    }.apply { isDaemon = true }.start()
                    return
                }
                // Deleting a recording needs the main PIN again.
                else -> if (post && deletesRecording(path, body)) {
                    // Here the PIN comes from a header, not the body.
                    val pin = exchange.requestHeaders.getFirst("X-Controly-Pin").orEmpty().take(20)
                    if (pin.isEmpty()) throw WebError(403, "Enter the main PIN to delete.")
                    guard.verify { ui { model.store.checkPin(pin) } }?.let { throw WebError(403, it) }
                }
            }
            send(exchange, 200, route(path, post, body, query(exchange)))
        } catch (e: WebError) {
            // A WebError's status and message reach the browser as given.
            send(exchange, e.status, JSONObject().put("error", e.message))
        } catch (_: Exception) {
            // The detail stays out of the reply.
            send(exchange, 500, JSONObject().put("error", "That didn't work."))
        } finally {
            // Every path, early returns included, ends with the exchange closed.
            exchange.close()
        }
    }

}
