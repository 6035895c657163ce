package controly

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Talks to TP-Link Tapo smart lights on the local network.
 *
 * Two protocols, because lights are not all the same. KLAP is tried first;
 * a light that doesn't speak it is logged into over Passthrough instead.
 */
object Tapo {
    /** Keyed by host and email. */
    private val sessions = ConcurrentHashMap<String, Session>()

    /** Reads whether the light is on, its brightness, and its model name. */
    fun state(host: String, email: String, password: String): TapoState =
        withSession(host, email, password) { session ->
            val info = session.call("get_device_info")
            // A light that reports no brightness reads as 100.
            TapoState(
                info.optBoolean("device_on"),
                info.optInt("brightness", 100),
                info.optString("model"),
            )
        }

    /** Turns the light on or off, sets brightness, or both. Null leaves a setting as it is. */
    fun set(host: String, email: String, password: String, on: Boolean? = null, brightness: Int? = null) {
        val params = JSONObject()
        on?.let { params.put("device_on", it) }
        // Brightness is clamped, so 0 becomes 1 and 150 becomes 100.
        brightness?.let { params.put("brightness", it.coerceIn(1, 100)) }
        // With nothing to change, no session is opened and nothing is sent.
        if (params.length() == 0) return
        withSession(host, email, password) { it.call("set_device_info", params) }
    }

    /** Runs a command against a live session, reusing it and reconnecting once if it has gone stale. */
    private fun <T> withSession(host: String, email: String, password: String, action: (Session) -> T): T {
        // The password is not part of the key, so a cached session is reused whatever password is
        // passed.
        val key = "$host|$email"
        sessions[key]?.let { existing ->
            try {
                // Any failure on a cached session, including an error code from the light,
                // discards it and repeats the command once on a new login. The command may
                // therefore reach the light twice.
                return action(existing)
            } catch (e: Exception) {
                sessions.remove(key)
            }
        }

        val fresh = try {
            connect(host, email, password)
        } catch (e: TapoException) {
            throw e
        } catch (e: Exception) {
            // Network failures become short messages; 80 characters caps anything else.
            throw TapoException(
                when {
                    e is SocketTimeoutException || e is ConnectException -> "Can't reach the light at $host."
                    e is UnknownHostException -> "Can't find the light at $host."
                    else -> e.message?.take(80) ?: e.javaClass.simpleName
                },
            )
        }
        // The session is stored before use and dropped below if its first command fails, so a
        // session that never worked is not kept.
        sessions[key] = fresh
        return try {
            action(fresh)
        } catch (e: TapoException) {
            sessions.remove(key)
            throw e
        } catch (e: Exception) {
            sessions.remove(key)
            throw TapoException(e.message?.take(80) ?: e.javaClass.simpleName)
        }
    }

    /** Works out which protocol the light wants and logs in. KLAP first, Passthrough second. */
    private fun connect(host: String, email: String, password: String): Session {
        val attempts = listOf(email.trim(), email.trim().lowercase()).distinct()
        var lastError: Exception? = null
        for (username in attempts) {
            try {
                // Only WrongLogin moves on to the next spelling. NotKlap switches to Passthrough
                // with the current spelling and never returns to the loop.
                return Klap(host, username, password)
            } catch (e: WrongLogin) {
                lastError = e
            } catch (e: NotKlap) {
                // It spoke a different protocol. Fall through to Passthrough.
                return try {
                    Passthrough(host, username, password)
                } catch (e2: TapoException) {
                    // The KLAP 403 is treated as the light blocking local control, but only once
                    // Passthrough has failed too.
                    if (e.code == 403) {
                        throw TapoException(
                            "The light is refusing local control. In the Tapo app open Me, " +
                            "Tapo Lab, and turn on Third-Party Compatibility, then try again.",
                        )
                    }
                    throw e2
                }
            } catch (e: TapoException) {
                // Other KLAP failures, such as a refused second handshake, end the attempt without
                // trying another spelling.
                throw e
            }
        }
        // lastError is only ever set to WrongLogin, so reaching here after the loop means every
        // spelling was refused.
        if (lastError is WrongLogin) throw TapoException("The Tapo email or password was refused.")
        throw TapoException("Couldn't connect to the light.")
    }

    /** Signals that the light answered but did not speak KLAP. Carries the HTTP status it gave. */
    private class NotKlap(val code: Int) : Exception()

    private class WrongLogin : Exception()

    // ---- KLAP ----

    private class Klap(private val host: String, user: String, password: String) : Session() {
        private val key: ByteArray
        private val ivBase: ByteArray   // first 12 bytes of the derived IV
        private val sig: ByteArray      // first 28 bytes of ldk, the signature key
        private var seq: Int
        private val cookie: String

        init {
            // Handshake 1. The server proves it knows auth_hash by echoing a
            // hash we can check, and hands us a session cookie.
            val local = ByteArray(16).also { random.nextBytes(it) }
            val first = post("http://$host/app/handshake1", local, cookie = null)
            // 48 bytes is the 16-byte remote seed plus a 32-byte SHA-256. The status code travels
            // with NotKlap so connect can recognise a 403.
            if (first.code != 200 || first.body.size < 48) throw NotKlap(first.code)
            val remote = first.body.copyOfRange(0, 16)
            val serverHash = first.body.copyOfRange(16, 48)

            val userHash = sha1(user.toByteArray())
            val passHash = sha1(password.toByteArray())
            // SHA-256 over both 20-byte SHA-1 digests, user first.
            val authHash = sha256(userHash, passHash)

            val expected = sha256(local, remote, authHash)
            // A mismatch means the light derived a different auth hash from its stored
            // credentials. connect then retries with the next username spelling.
            if (!expected.contentEquals(serverHash)) throw WrongLogin()
            cookie = first.cookie ?: throw TapoException("the light sent no session")

            // Handshake 2. Prove we also know it.
            val proof = sha256(remote, local, authHash)
            val second = post("http://$host/app/handshake2", proof, cookie)
            if (second.code != 200) throw TapoException("the light refused the login (${second.code})")

            // Sixteen bytes give AES-128.
            key = sha256("lsk".toByteArray(), local, remote, authHash).copyOfRange(0, 16)
            val iv = sha256("iv".toByteArray(), local, remote, authHash)
            ivBase = iv.copyOfRange(0, 12)
            // The last four bytes of the derived IV, read big-endian as a signed Int, start the
            // sequence. For example, bytes 00 00 01 02 give 258, so the first request goes out as
            // seq 259. Past Int.MAX_VALUE the increment wraps to negative, and intBytes still
            // yields four bytes.
            seq = ((iv[28].toInt() and 0xff) shl 24) or ((iv[29].toInt() and 0xff) shl 16) or
                    ((iv[30].toInt() and 0xff) shl 8) or (iv[31].toInt() and 0xff)
            sig = sha256("ldk".toByteArray(), local, remote, authHash).copyOfRange(0, 28)
        }

        /**
         * The seq increment, the IV and the request must stay paired. Serialising calls keeps
         * concurrent users of one session from interleaving sequence numbers.
         */
        @Synchronized
        override fun call(method: String, params: JSONObject?): JSONObject {
            seq += 1
            // Twelve fixed bytes plus the four sequence bytes make the 16-byte AES block IV.
            // Because seq changes on every call, no two requests share an IV.
            val iv = ivBase + intBytes(seq)

            val body = JSONObject().put("method", method)
            if (params != null) body.put("params", params)
            body.put("requestTimeMils", 0)
            val plain = body.toString().toByteArray()

            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
            val ciphertext = cipher.doFinal(plain)

            val url = "http://$host/app/request?seq=$seq"
            // The 32-byte SHA-256 signature goes in front of the ciphertext. The reply carries the
            // same 32-byte prefix.
            val mac = sha256(sig, intBytes(seq), ciphertext)
            val reply = post(url, mac + ciphertext, cookie)
            // A body of 32 bytes or fewer holds no ciphertext to decrypt.
            if (reply.code != 200 || reply.body.size <= 32) {
                throw TapoException("the light answered ${reply.code}")
            }

            val decipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            decipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
            // Only the bytes after the reply's 32-byte prefix are decrypted, with the same IV as
            // the request.
            val clear = decipher.doFinal(reply.body, 32, reply.body.size - 32)
            return checkAnswer(JSONObject(String(clear)))
        }
    }

    // ---- Passthrough: email and password ----

    private class Passthrough(private val host: String, user: String, password: String) : Session() {
        private val key: ByteArray
        private val vector: ByteArray
        private val cookie: String
        private var token: String = ""

        init {
            // Send a 1024-bit RSA public key to the light. The session key
            // comes back encrypted with it.
            val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
            val encoded = Base64.getEncoder().encodeToString(pair.public.encoded)
            // PEM needs the Base64 body in 64-character lines.
            val pem = "-----BEGIN PUBLIC KEY-----\n${encoded.chunked(64).joinToString("\n")}\n-----END PUBLIC KEY-----\n"

            val handshake = JSONObject()
                .put("method", "handshake")
                .put("params", JSONObject().put("key", pem))
                .put("requestTimeMils", 0)
            val shake = post("http://$host/app", handshake.toString().toByteArray(), cookie = null, json = true)
            if (shake.code != 200) throw TapoException("the light answered ${shake.code}")
            val answer = checkAnswer(JSONObject(String(shake.body)))
            val wrapped = answer.optString("key")
            cookie = shake.cookie ?: throw TapoException("the light sent no session")

            val rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            rsa.init(Cipher.DECRYPT_MODE, pair.private)
            // The MIME decoder accepts line breaks inside the Base64.
            val material = rsa.doFinal(Base64.getMimeDecoder().decode(wrapped))
            // The decrypted material gives a 16-byte AES key followed by a 16-byte IV. Fewer than
            // 32 bytes makes copyOfRange throw.
            key = material.copyOfRange(0, 16)
            vector = material.copyOfRange(16, 32)

            // The username goes out as the hex SHA-1 of the email, Base64-encoded.
            val userHex = sha1(user.toByteArray()).joinToString("") { "%02x".format(it) }
            val login = JSONObject()
                .put("method", "login_device")
                .put("params", JSONObject()
                    .put("username", Base64.getEncoder().encodeToString(userHex.toByteArray()))
                    .put("password", Base64.getEncoder().encodeToString(password.toByteArray())))
                .put("requestTimeMils", 0)
            // The token has not arrived yet, so this call cannot ride with one.
            val loginReply = secure(login, withToken = false)
            token = loginReply.optString("token")
            if (token.isEmpty()) throw TapoException("the light gave no token")
        }

        private fun secure(command: JSONObject, withToken: Boolean = true): JSONObject {
            // The whole command travels inside one more AES layer.
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(vector))
            val wrapped = cipher.doFinal(command.toString().toByteArray())
            val outer = JSONObject()
                .put("method", "securePassthrough")
                .put("params", JSONObject().put("request", Base64.getEncoder().encodeToString(wrapped)))
            val url = "http://$host/app" + if (withToken) "?token=$token" else ""
            val reply = post(url, outer.toString().toByteArray(), cookie, json = true)
            if (reply.code != 200) throw TapoException("the light answered ${reply.code}")
            // The outer envelope is checked for an error here, and the decrypted inner answer is
            // checked again below.
            val pass = checkAnswer(JSONObject(String(reply.body))).optString("response")

            val decipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            decipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(vector))
            return checkAnswer(JSONObject(String(decipher.doFinal(Base64.getMimeDecoder().decode(pass)))))
        }

        @Synchronized
        override fun call(method: String, params: JSONObject?): JSONObject {
            val command = JSONObject().put("method", method).apply { if (params != null) put("params", params) }
            command.put("requestTimeMils", 0)
            return secure(command)
        }
    }

    // ---- shared machinery ----

    /** A live, logged-in connection that can issue commands. */
    private abstract class Session {
        abstract fun call(method: String, params: JSONObject? = null): JSONObject
    }

    /** A reply from the light, keeping the session cookie if it sent one. */
    private class Reply(val code: Int, val body: ByteArray, val cookie: String?)

    private fun post(url: String, body: ByteArray, cookie: String?, json: Boolean = false): Reply {
        val request = Request.Builder()
            .url(url)
            .post(body.toRequestBody(if (json) "application/json".toMediaType() else "application/octet-stream".toMediaType()))
            .apply { if (cookie != null) header("Cookie", cookie) }
            .build()
        http.newCall(request).execute().use { response ->
            val sent = response.headers("Set-Cookie").firstOrNull { it.contains("TP_SESSIONID") }
            // A missing body becomes empty, so the size checks fail rather than hitting null.
            return Reply(response.code, response.body?.bytes() ?: ByteArray(0), sent?.substringBefore(';'))
        }
    }

    private fun sha1(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-1").digest(data)

    private fun sha256(vararg parts: ByteArray): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        for (part in parts) digest.update(part)
        return digest.digest()
    }

    /** A 32-bit value as four big-endian bytes, the form the protocol asks for. */
    private fun intBytes(value: Int): ByteArray = byteArrayOf(
        (value ushr 24).toByte(), (value ushr 16).toByte(), (value ushr 8).toByte(), value.toByte(),
    )

    /** Raises the light's error as an exception, and hands back what was asked for. */
    private fun checkAnswer(json: JSONObject): JSONObject {
        // A missing error_code counts as success.
        val code = json.optInt("error_code", 0)
        if (code != 0) {
            val reason = when (code) {
                1003 -> "The light doesn't understand that."
                -1501, -1005 -> "The Tapo email or password was refused."
                9999 -> "The light needs a restart."
                else -> "The light answered with error $code."
            }
            throw TapoException(reason)
        }
        // A missing result becomes an empty object, so callers fall back to their opt defaults.
        return json.optJSONObject("result") ?: JSONObject()
    }

    /** The human-readable reason for a failure. */
    fun describe(e: Exception): String =
        (e as? TapoException)?.message ?: e.message?.take(80) ?: e.javaClass.simpleName

    private val random = SecureRandom()

    /**
     * A connect past 4 seconds or a read past 6 seconds throws SocketTimeoutException, which
     * withSession reports as unreachable.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .build()
}

/** Turns the plugs into text and back again. Unreadable text means
 *  no plugs, never a crash. */
fun tapoToJson(config: TapoConfig, withPassword: Boolean = true): String {
    val obj = JSONObject().put("e", config.email)
    // Leaving the password out drops the "p" key, so reading the text back gives an empty
    // password.
    if (withPassword) obj.put("p", config.password)
    val list = config.devices.map {
        JSONObject().put("i", it.id).put("n", it.name).put("h", it.host)
    }
    return obj.put("d", JSONArray(list)).toString()
}

fun tapoFromJson(text: String): TapoConfig = runCatching {
    val root = JSONObject(text)
    val arr = root.optJSONArray("d") ?: JSONArray()
    val devices = (0 until arr.length()).mapNotNull { i ->
        val o = arr.optJSONObject(i) ?: return@mapNotNull null
        val host = o.optString("h").trim()
        if (host.isEmpty()) null // plugs without an address are skipped
        else TapoDevice(
            id = o.optString("i").ifBlank { UUID.randomUUID().toString() },
            name = o.optString("n").trim().ifBlank { host }.take(40),
            host = host,
        )
    }
    TapoConfig(root.optString("e"), root.optString("p"), devices)
}.getOrDefault(TapoConfig())
