package controly

import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Sends remote sign-in alerts by email, through the alert server. The desktop
 * never talks to an SMTP server itself: it registers an address against a
 * token, the server mails a code to prove the address is yours, and after that
 * the desktop names only the token.
 */
object AlertMail {

    private const val URL = "https://mailer.example/api/alerts"

    private val http = OkHttpClient()

    // When this machine last mailed about a (source, result) key.
    private val lastSent = ConcurrentHashMap<String, Long>()

    /** POST to the server, returning the answer as code and body, or null if unreached. */
    private fun post(path: String, body: JSONObject): Pair<Int, JSONObject>? = runCatching {
        // runCatching turns any network or parse exception into null, which is why send never
        // throws.
        val request = Request.Builder()
            .url(URL + path)
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        http.newCall(request).execute().use { response ->
            val text = response.body?.string() ?: ""
            // Error bodies are parsed too, so reason can show the server's own "error" text.
            response.code to savedObject(text)
        }
    }.getOrNull()

    private fun reason(answer: Pair<Int, JSONObject>?): String = when {
        answer == null -> "Couldn't reach the Controly server. Check the internet and try again."
        // A 503 means the server has alerts switched off, not a network fault.
        answer.first == 503 -> "Email alerts aren't switched on at the server yet."
        else -> answer.second.optString("error").ifEmpty { "The server answered ${answer.first}." }
    }

    private fun saved(store: Store): JSONObject = savedObject(store.alertMail)

    /** The address under the current profile, whether or not it has been verified. */
    fun address(store: Store): String = saved(store).optString("e")

    /** True once the address behind the current profile has been verified. */
    fun confirmed(store: Store): Boolean = token(store) != null

    /** True when a code has been sent but not yet entered, so the box should ask for one. */
    fun waitingForCode(store: Store): Boolean {
        val m = saved(store)
        // A token that is still unverified means a code was mailed and is awaited.
        return !m.optBoolean("v") && m.optString("t").isNotEmpty()
    }

    /** The verification token when mail may be sent, or null. */
    fun token(store: Store): String? {
        val m = saved(store)
        // A verified flag with an empty token still counts as not verified.
        return if (m.optBoolean("v")) m.optString("t").ifEmpty { null } else null
    }

    /** True for an address that is worth submitting at all. */
    fun looksRight(email: String): Boolean = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)

    /**
     * Registers an address and returns the JSON to save, or the problem. The
     * address is unverified until [verify] is given the code it was mailed.
     */
    fun register(email: String): Pair<String?, String?> {
        if (!looksRight(email)) return null to "That email address doesn't look right."
        val answer = post("/register", JSONObject().put("email", email))
        val token = answer?.second?.optString("token").orEmpty()
        // A 2xx answer without a token is treated as a failure.
        if (answer != null && answer.first in 200..299 && token.isNotEmpty())
            return JSONObject().put("t", token).put("e", email).put("v", false).toString() to null
        return null to reason(answer)
    }

    /** Confirms [code] against the pending registration and returns the verified JSON. */
    fun verify(current: String, code: String): Pair<String?, String?> {
        val m = savedObject(current)
        val token = m.optString("t")
        if (token.isEmpty()) return null to "Ask for a code first."
        val answer = post(
            "/verify",
            JSONObject().put("token", token).put("code", code.filter { it.isDigit() })
        )
        if (answer != null && answer.first in 200..299 && answer.second.optBoolean("ok"))
            // Keeps the token and address already saved, only flipping v to true.
            return m.put("v", true).toString() to null
        return null to reason(answer)
    }

    /**
     * Sends one alert. Returns null when it was accepted, or the reason it was
     * not. Never throws: an alert must not be able to break what it reports on.
     */
    fun send(token: String, type: String, ip: String? = null, text: String? = null): String? {
        val body = JSONObject().put("token", token).put("type", type)
        // The IP is sent only when it is made of hex digits, colons and dots, so IPv4 and IPv6
        // text pass and anything else is dropped.
        if (!ip.isNullOrBlank() && Regex("[0-9a-fA-F:.]+").matches(ip)) body.put("ip", ip)
        // Long texts are cut to 4000 characters.
        if (text != null) body.put("text", text.take(4000))
        val answer = post("/send", body)
        return if (answer != null && answer.first in 200..299) null else reason(answer)
    }

    /** Withdraws an address from the server, best effort. */
    fun forget(current: String) {
        val token = savedObject(current).optString("t")
        // With no token there is nothing to withdraw, and the answer is ignored.
        if (token.isNotEmpty()) post("/unregister", JSONObject().put("token", token))
    }

    /**
     * Tells the current profile's address about a sign-in attempt. Does nothing
     * unless mail is on and verified. Failed attempts mail at most once every ten
     * minutes per (source, result) key; sign-ins and lockouts always mail.
     */
    fun signIn(store: Store, ip: String, ok: Boolean, note: String, now: Long = System.currentTimeMillis()) {
        if (!store.prefs.emailAlerts) return
        val token = token(store) ?: return
        val locked = note.startsWith("locked", ignoreCase = true)
        val key = "$ip$ok"
        // 600,000 ms is ten minutes. A key never seen compares against 0, so its first failure
        // always mails.
        if (!ok && !locked && now - (lastSent[key] ?: 0L) < 600_000L) return
        // Sign-ins and lockouts also stamp the key, which restarts the failure window.
        lastSent[key] = now
        val type = when {
            ok -> "remote-signin"
            locked -> "remote-lockout"
            else -> "remote-failed"
        }
        // A daemon thread keeps the network call off the caller and never holds up exit.
        thread(isDaemon = true) { send(token, type, ip) }
    }
}
