/*
 * Wraps Ring's OAuth and client API over HttpURLConnection. Each public read goes through get. On
 * its first successful use, get opens a device session, then attaches a bearer token from token().
 * token() renews the access token with the stored refresh token when there is none or it is within
 * a minute of expiry. A refresh token returned during renewal replaces the stored one and is
 * handed to onNewRefreshToken. The static signIn path stands apart: it trades email and password,
 * plus an optional two-factor code, for the first refresh token without needing an instance.
 */
package controly

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Talks to Ring's client API: signs in, keeps an access token fresh, and
 * reads devices, active dings and snapshots.
 */
class RingClient(
    private val hardwareId: String,
    private var refreshToken: String,
    private val onNewRefreshToken: (String) -> Unit,
) {
    /**
     * Null until the first refresh, and reset to null after a 401 so that token() fetches a new
     * one.
     */
    private var accessToken: String? = null
    /**
     * Epoch milliseconds; the starting 0 makes the first token() call refresh.
     */
    private var accessExpiresAt = 0L
    /**
     * Set only after a session POST succeeds and never cleared, so a session is opened at most
     * once per instance.
     */
    private var sessionOpen = false

    /** device id -> its name in the Ring app. */
    fun devices(): Map<String, String> {
        val json = JSONObject(String(get("/ring_devices"), Charsets.UTF_8))
        val out = mutableMapOf<String, String>()
        // All three groups feed one map, and a missing group is skipped. An id seen again in a
        // later group overwrites the earlier name.
        for (group in listOf("doorbots", "authorized_doorbots", "stickup_cams")) {
            val list = json.optJSONArray(group) ?: continue
            for (i in 0 until list.length()) {
                val device = list.optJSONObject(i) ?: continue
                // optLong gives 0 when id is absent, so such entries share the key "0". A missing
                // description falls back to "Doorbell".
                out[device.optLong("id").toString()] = device.optString("description", "Doorbell")
            }
        }
        return out
    }

    fun activeDings(): List<RingDing> {
        // The active-dings reply is a JSON array, and entries that are not objects are dropped.
        val list = JSONArray(String(get("/dings/active"), Charsets.UTF_8))
        return (0 until list.length()).mapNotNull { i ->
            val ding = list.optJSONObject(i) ?: return@mapNotNull null
            // Prefers the string id and falls back to the numeric id as text when id_str is absent
            // or blank; for example, id 12345 gives "12345".
            val id = ding.optString("id_str").ifBlank { ding.optLong("id").toString() }
            RingDing(
                id = id,
                deviceId = ding.optLong("doorbot_id").toString(),
                kind = ding.optString("kind"),
            )
        }
    }

    fun snapshot(deviceId: String): ByteArray? {
        // Any failure, or a reply too small to be an image, means no picture.
        val bytes = runCatching { get("/snapshots/image/$deviceId") }.getOrNull()
        // A 500-byte reply returns null, while a 1001-byte one is returned as is.
        return bytes?.takeIf { it.size > 1000 }
    }

    /**
     * Appends api_version with ? or &, depending on whether the path already has a query; for
     * example, /dings/active becomes /dings/active?api_version=11.
     */
    private fun get(path: String): ByteArray {
        openSession()
        // On 401 the access token is dropped so the next attempt renews it;
        // a second 401 means Ring has signed this PC out.
        repeat(2) { attempt ->
            val connection = open("$API$path${if (path.contains('?')) '&' else '?'}api_version=$API_VERSION", "GET", hardwareId)
            // token() may itself make an OAuth request before this call goes out.
            connection.setRequestProperty("Authorization", "Bearer ${token()}")
            try {
                when (connection.responseCode) {
                    // Only 200 counts as success; any other 2xx code falls to the else branch and
                    // throws.
                    200 -> return connection.inputStream.readBytes()
                    401 -> {
                        accessToken = null
                        if (attempt == 1) throw RingAuthException("Ring no longer accepts this PC. Sign in again.")
                    }
                    else -> throw RingException("Ring replied ${connection.responseCode}.")
                }
            } finally {
                // Runs on every path, including the early return and each throw.
                connection.disconnect()
            }
        }
        throw RingException("Ring did not answer.")
    }

    /**
     * get calls this before every read, but after the first success it returns at once.
     */
    private fun openSession() {
        if (sessionOpen) return
        val connection = open("$API/session?api_version=$API_VERSION", "POST", hardwareId)
        // The session request needs a valid token, so it may trigger a refresh first.
        connection.setRequestProperty("Authorization", "Bearer ${token()}")
        try {
            val body = JSONObject().put(
                "device",
                JSONObject()
                    .put("hardware_id", hardwareId)
                    .put("metadata", JSONObject().put("api_version", API_VERSION.toInt()).put("device_model", "ring-client-api"))
                    .put("os", "android"),
            )
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            // Any 2xx opens the session; otherwise sessionOpen stays false and the next get tries
            // again.
            if (connection.responseCode !in 200..299) {
                throw RingException("Ring would not open a session (${connection.responseCode}).")
            }
            sessionOpen = true
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Renews one minute early: with accessExpiresAt at T, any call after T minus 60000 ms
     * refreshes.
     */
    private fun token(): String {
        if (accessToken == null || System.currentTimeMillis() > accessExpiresAt - 60_000) refreshAccess()
        return accessToken ?: throw RingAuthException("Ring sign-in is missing.")
    }

    /**
     * Trades the stored refresh token for a new access token. The token goes in the body, so no
     * Authorization header is set.
     */
    private fun refreshAccess() {
        val connection = open(OAUTH_URL, "POST", hardwareId)
        try {
            val body = JSONObject()
                .put("client_id", CLIENT_ID)
                .put("scope", "client")
                .put("grant_type", "refresh_token")
                .put("refresh_token", refreshToken)
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            when (connection.responseCode) {
                200 -> {
                    val json = JSONObject(connection.inputStream.reader().readText())
                    accessToken = json.getString("access_token")
                    // expires_in is in seconds and defaults to 3600, which gives now plus
                    // 3,600,000 ms.
                    accessExpiresAt = System.currentTimeMillis() + json.optLong("expires_in", 3600) * 1000
                    // Ring may hand back a new refresh token; keep it and pass it on.
                    json.optString("refresh_token").takeIf { it.isNotEmpty() }?.let {
                        // The field is updated before the callback, so this instance keeps the new
                        // token even if the callback throws.
                        refreshToken = it
                        onNewRefreshToken(it)
                    }
                }
                // 400 and 401 are treated as a revoked refresh token and raise the auth exception;
                // other codes raise RingException.
                400, 401 -> throw RingAuthException("Ring signed this PC out. Sign in again.")
                else -> throw RingException("Ring replied ${connection.responseCode}.")
            }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private const val OAUTH_URL = "https://oauth.ring.com/oauth/token"
        private const val API = "https://api.ring.com/clients_api"
        private const val API_VERSION = "11"
        private const val CLIENT_ID = "ring_official_android"

        /**
         * Every request carries the JSON headers and the hardware id, and callers add
         * Authorization and any body.
         */
        private fun open(url: String, method: String, hardwareId: String): HttpURLConnection =
            (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                // Sets 15-second connect and read limits; a timeout surfaces as an exception from
                // the connection.
                connectTimeout = 15_000
                readTimeout = 15_000
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "android:com.ringapp")
                setRequestProperty("hardware_id", hardwareId)
            }

        /**
         * Signs in with email and password, plus a two-factor code when Ring
         * asked for one. Failures to reach Ring come back as RingSignIn.Failed.
         */
        fun signIn(hardwareId: String, email: String, password: String, code: String?): RingSignIn {
            val connection = open(OAUTH_URL, "POST", hardwareId)
            connection.setRequestProperty("2fa-support", "true")
            // The code header is added only for a non-blank code, and the code is trimmed.
            if (!code.isNullOrBlank()) connection.setRequestProperty("2fa-code", code.trim())
            try {
                // The email is trimmed, but the password is sent exactly as given.
                val body = JSONObject()
                    .put("client_id", CLIENT_ID)
                    .put("scope", "client")
                    .put("grant_type", "password")
                    .put("username", email.trim())
                    .put("password", password)
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
                return when (connection.responseCode) {
                    // Only the refresh token is kept from the reply. If it is missing, getString
                    // throws, and the catch below turns that into Failed.
                    200 -> RingSignIn.Done(
                        JSONObject(connection.inputStream.reader().readText()).getString("refresh_token"),
                    )
                    400, 401 -> RingSignIn.Failed(
                        if (code.isNullOrBlank()) "Wrong email or password." else "Wrong email, password or code.",
                    )
                    // Ring wants a two-factor code; the reply may say where it was sent.
                    412 -> {
                        val json = try {
                            // The 412 body is read from errorStream. An unreadable or non-JSON
                            // body leaves json null, and the generic message is used.
                            JSONObject(connection.errorStream.reader().readText())
                        } catch (ignored: Throwable) {
                            null
                        }
                        val phone = json?.optString("phone").orEmpty()
                        RingSignIn.NeedsCode(
                            if (phone.isNotEmpty()) "Ring sent a code to $phone." else "Ring sent you a code.",
                        )
                    }
                    429 -> RingSignIn.Failed("Ring says too many tries. Wait a few minutes and try again.")
                    else -> RingSignIn.Failed("Ring replied ${connection.responseCode}.")
                }
            } catch (ignored: Exception) {
                // Any failure while talking to Ring.
                return RingSignIn.Failed("Couldn't reach Ring. Is the PC online?")
            } finally {
                connection.disconnect()
            }
        }
    }
}
