package controly

import androidx.compose.ui.graphics.toComposeImageBitmap
import com.sun.net.httpserver.HttpExchange
import org.json.JSONObject
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

/**
 * The phone remote's web side, guarded by the main PIN.
 */
class WebRemote(
    private val random: SecureRandom,
    private val model: AppModel,
    private var type: (String) -> Unit,
) {
    private val guard = WebPinGuard()
    private val sessions = ConcurrentHashMap<String, Session>()
    private var lastDoorbell = 0L

    /**
     * The doorbell: a caller posts an optional picture plus a title and message, which ring
     * on the PC. Trusted by the doorbell token alone, never the PIN, and throttled to one
     * ring every three seconds.
     */
    private fun doorbell(exchange: HttpExchange) {
        val trust = exchange.requestHeaders.getFirst("X-Doorbell-Token") ?: ""
        // A constant-time comparison, so response timing does not show how many leading bytes of
        // the token matched.
        val trusted = MessageDigest.isEqual(trust.toByteArray(), ui { model.store.doorbellToken }.toByteArray())
        if (!trusted) throw WebError(401, "Wrong token.")
        // The throttle is checked only after the token passes, so wrong-token requests never use
        // up the slot. It is also checked before the body is read, so a throttled ring costs no
        // upload.
        synchronized(this) {
            val now = System.currentTimeMillis()
            if (now - lastDoorbell < 3000) throw WebError(429, "Slow down.")
            lastDoorbell = now
        }
        // The cap of 3,000,000 bytes covers base64 text, which is about 4/3 the size of the bytes
        // it holds. That leaves roughly 2.25 MB for the picture.
        val body = readBody(exchange, 3_000_000)
        // A picture that can't be decoded becomes null, and the ring still goes through without
        // it. A value with no "base64," marker is decoded whole, and the MIME decoder tolerates
        // line breaks.
        val shot = body.optString("image").takeIf { it.isNotEmpty() }?.let { dataUrl ->
            runCatching {
                val raw = java.util.Base64.getMimeDecoder().decode(dataUrl.substringAfter("base64,"))
                org.jetbrains.skia.Image.makeFromEncoded(raw).toComposeImageBitmap()
            }.getOrNull()
        }
        val alert = DoorbellAlert(
            title = body.optString("title").trim().take(60).ifBlank { "Doorbell" },
            message = body.optString("message").trim().take(160).ifBlank { "Someone is at the door." },
            snapshot = shot,
        )
        ui { model.ringDoorbell(alert) }
        send(exchange, 200, JSONObject().put("ok", true))
    }

    /**
     * Host allowlist so a DNS-rebinding page can't reuse this listener. Accepts localhost,
     * literal IP addresses and this PC's own name; any other name is rejected.
     */
    private fun isOwnName(header: String): Boolean {
        // This strips the port and any IPv6 brackets, so "[::1]:8080" becomes "::1". A header with
        // no colon, such as "localhost", stays as it is.
        val name = header.substringBeforeLast(':').lowercase().trim('[', ']')
        if (name == "localhost") return true
        if (name.matches(Regex("[0-9.]+"))) return true
        // The '%' allows an IPv6 zone suffix, such as "fe80::1%eth0".
        if (name.contains(':') && name.matches(Regex("[0-9a-f:%]+"))) return true
        val mine = (System.getenv("COMPUTERNAME") ?: "").lowercase()
        // An unset COMPUTERNAME never matches any name.
        return mine.isNotEmpty() && (name == mine || name == "$mine.local")
    }

    /** Parses `?a=b&c=d` query parameters, URL-decoding the values. */
    private fun query(exchange: HttpExchange): Map<String, String> =
        (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun readBody(exchange: HttpExchange, most: Int): JSONObject {
        // Reading one byte past the limit tells an oversized body apart from one exactly at the
        // limit, without reading the rest.
        val raw = exchange.requestBody.readNBytes(most + 1)
        if (raw.size > most) throw WebError(413, "That is too much to send.")
        // An empty or blank body is treated as an empty JSON object.
        val text = String(raw, Charsets.UTF_8).ifBlank { "{}" }
        return runCatching { JSONObject(text) }.getOrElse { throw WebError(400, "That couldn't be read.") }
    }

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

    private fun send(exchange: HttpExchange, status: Int, json: JSONObject) {
        // Failures are swallowed, for example when the client has already disconnected, so an
        // error while sending never raises a second one.
        runCatching {
            val bytes = json.toString().toByteArray(Charsets.UTF_8)
            headers(exchange, "application/json; charset=utf-8")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }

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
        if (!ui { model.store.hasPin }) throw WebError(403, "Set a main PIN on the PC first.")
        guard.verify { ui { model.store.checkPin(body.optString("pin")) } }?.let { throw WebError(401, it) }
        openSession(exchange, outside = false)
    }

    /**
     * Mints the session cookie and files it. Expired sessions are swept first; if the table
     * is still full, the least recently used session of the same kind is dropped.
     */
    private fun openSession(exchange: HttpExchange, outside: Boolean) {
        // The 32 random bytes become 64 lowercase hex characters.
        val token = ByteArray(32).also { random.nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
        // Idle sessions are swept first, so eviction below only happens when live sessions fill
        // the table.
        sessions.entries.removeIf { System.currentTimeMillis() - it.value.last > SESSION_IDLE_MS }
        if (sessions.size >= SESSION_CAP) {
            sessions.entries.filter { it.value.outside == outside }
                .minByOrNull { it.value.last }?.let { sessions.remove(it.key) }
        }
        sessions[token] = Session(System.currentTimeMillis(), pinMark(), outside)
        // Only outside sessions carry the Secure flag.
        val secure = if (outside) "; Secure" else ""
        // HttpOnly keeps the cookie from page scripts. SameSite=Strict keeps it off requests
        // started by other sites.
        exchange.responseHeaders.add(
            "Set-Cookie", "controly=$token; HttpOnly; SameSite=Strict; Path=/$secure"
        )
        send(exchange, 200, JSONObject().put("ok", true))
    }

    private class Session(
        var last: Long,
        val pinMark: String,
        /** True for an outside session; a full table evicts only within the same kind. */
        val outside: Boolean,
    )

    companion object {
        /** Loopback, site-local (10/8, 172.16/12, 192.168/16), link-local, and IPv6
         *  unique-local (fc00::/7). */
        fun isHomeAddress(address: java.net.InetAddress): Boolean {
            if (address.isLoopbackAddress || address.isSiteLocalAddress || address.isLinkLocalAddress) return true
            val raw = address.address
            // The mask 0xFE keeps the top seven bits, so both fc00:: and fd12:: match, because
            // 0xFD and 0xFE give 0xFC.
            return raw.size == 16 && (raw[0].toInt() and 0xFE) == 0xFC
        }

        private const val SESSION_CAP = 20
    }
}
