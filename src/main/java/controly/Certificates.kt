/*
 * Obtains a TLS certificate for one host through the ACME protocol, stores it, and later turns the
 * stored files into an SSLContext. obtain drives the order: it loads or creates the account key,
 * sends every request through post (which keeps the server's nonce and account URL in a Session),
 * and puts each http-01 answer in the answers map while the server checks it. Keys go through
 * keys.seal before they are written and keys.open after they are read. has, expiry, goodFor and
 * context only read the files, and the last three turn any failure into null or false. obtain
 * blocks while it polls with sleeps.
 */
package controly

import java.io.File
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.cert.X509Certificate
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

/**
 * Gets a real HTTPS certificate, for free, from Let's Encrypt.
 *
 * It proves that you own the hostname by asking the server to fetch a file from port
 * 80 of it, which it can only do if it is really reaching this address.
 */
class Certificates(
    private val folder: File,
    private val keys: KeySafe,
    private val challengePort: () -> Int,
) {
    /**
     * obtain picks one directory by its staging flag, and every other endpoint is read from the
     * JSON that directory returns.
     */
    private companion object {
        const val PRODUCTION = "https://acme-v02.api.letsencrypt.org/directory"

        // Use this while testing.
        const val STAGING    = "https://acme-staging-v02.api.letsencrypt.org/directory"
    }

    /**
     * The chain is stored as plain PEM, while the key file holds the sealed base64 of the PKCS#8
     * private key; has() requires both files.
     */
    private val certFile get() = File(folder, "cert.pem")
    private val keyFile  get() = File(folder, "cert.key")

    /** The http-01 challenge answers currently being served, by token. */
    val answers = ConcurrentHashMap<String, String>()

    /**
     * Location carries the account URL after newAccount and the order URL after newOrder.
     */
    private class Reply(val code: Int, val body: String, val location: String?)

    /** What an order needs, carried from one step to the next. */
    private class Session(
        val directory: JSONObject,
        val key: KeyPair,
    ) {
        // Holds the latest Replay-Nonce; when it is null, post fetches a fresh one from newNonce
        // before signing.
        var nonce: String? = null
        // Holds the account URL from the newAccount reply; while it is null, requests identify
        // themselves by embedding the public key.
        var kid: String? = null
    }

    /**
     * Standard Base64 is used for the files on disk, and the MIME decoder also tolerates line
     * breaks; b64 is the separate URL-safe, unpadded form that JOSE needs.
     */
    private fun encode(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)
    private fun decode(text: String) = Base64.getMimeDecoder().decode(text)

    // ---------- what we already have ----------

    fun has(): Boolean = certFile.exists() && keyFile.exists()

    /** When the certificate stops being valid, or null if there isn't one. */
    fun expiry(): Long? = runCatching {
        // Reads the first certificate of the stored chain; notAfter.time is in milliseconds since
        // the epoch.
        certFile.inputStream().use {
            val certificate = java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificates(it).first() as X509Certificate
            certificate.notAfter.time
        }
    }.getOrNull()

    /** True if the certificate is currently valid and names this host. */
    fun goodFor(host: String): Boolean = runCatching {
        // Any failure counts as false, including checkValidity throwing for an expired or
        // not-yet-valid certificate.
        val certificate = certFile.inputStream().use {
            java.security.cert.CertificateFactory.getInstance("X.509").generateCertificates(it).first()
        } as X509Certificate
        certificate.checkValidity()
        // Each alternative name is a two-item list of type and value, and only string values are
        // compared. With no alternative names the chain yields null, and null == true is false.
        certificate.subjectAlternativeNames
            ?.any { ((it as List<*>)[1] as? String).equals(host, ignoreCase = true) } == true
    }.getOrDefault(false)

    /** The certificate and its key, ready for the HTTPS server. */
    fun context(): SSLContext? = runCatching {
        // The whole chain is kept, so intermediates are presented along with the leaf.
        val chain = certFile.inputStream().use {
            java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificates(it).toTypedArray()
        }
        // Reverses what obtain writes: the file is opened through keys, then base64-decoded into
        // PKCS#8 bytes for an EC key.
        val privateKey = KeyFactory.getInstance("EC")
            .generatePrivate(PKCS8EncodedKeySpec(decode(keys.open(keyFile.readText()))))

        val store = KeyStore.getInstance(KeyStore.getDefaultType())
        // load(null, null) creates an empty in-memory store; no keystore file is involved.
        store.load(null, null)
        // This empty password must match the one given to the key manager below, or the entry
        // cannot be unlocked.
        store.setKeyEntry("web", privateKey, CharArray(0), chain)

        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        managers.init(store, CharArray(0))

        // Passing null trust managers and randomness takes the platform defaults; only the
        // server's own key is supplied.
        SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
    }.getOrNull()

    // ---------- crypto Java does not do in one call ----------

    private fun b64(bytes: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    /**
     * Strips the sign byte BigInteger may add, then left-pads to the fixed 32-byte P-256 width.
     * For example, a 33-byte array starting 0x00 becomes 32 bytes, and a 31-byte value gets one
     * zero in front.
     */
    private fun unsigned(value: BigInteger): ByteArray {
        val raw = value.toByteArray().dropWhile { it == 0.toByte() }.toByteArray()
        return ByteArray(32 - raw.size) + raw
    }

    /**
     * Members are in a fixed alphabetical order with no spaces. obtain hashes this exact string
     * for the thumbprint, so any change in format changes every key authorization.
     */
    private fun jwk(key: KeyPair): String {
        val point = (key.public as ECPublicKey).w
        return "{\"crv\":\"P-256\",\"kty\":\"EC\"," +
            "\"x\":\"${b64(unsigned(point.affineX))}\",\"y\":\"${b64(unsigned(point.affineY))}\"}"
    }

    private fun derToRaw(der: ByteArray): ByteArray {
        // It signs into DER. ACME wants the bare r and s joined together.
        var i = 2
        // With a long-form length such as 0x81 0x46, the low seven bits count the length bytes
        // that follow, so the first INTEGER starts after them.
        if (der[1].toInt() and 0x80 != 0) i = 2 + (der[1].toInt() and 0x7f)
        // Each INTEGER is a tag, one length byte and the value; i moves past it so the second call
        // reads s.
        fun number(): ByteArray {
            val length = der[i + 1].toInt() and 0xff
            val value = der.copyOfRange(i + 2, i + 2 + length)
            i += 2 + length
            return unsigned(BigInteger(1, value))
        }
        // Example: 30 45 02 21 00 <32 bytes> 02 20 <32 bytes> gives r without its sign zero,
        // followed by s, 64 bytes in all.
        return number() + number()
    }

    private fun sign(key: KeyPair, data: ByteArray): ByteArray =
        Signature.getInstance("SHA256withECDSA").run {
            initSign(key.private); update(data); sign()
        }

    // ---------- talking to Let's Encrypt ----------

    private fun http(method: String, url: String, body: String?, accept: String? = null): Pair<Reply, HttpURLConnection> {
        // The connection is returned with the reply so callers can read headers such as
        // Replay-Nonce.
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        connection.setRequestProperty("User-Agent", "ControlyTV/1.0")
        accept?.let { connection.setRequestProperty("Accept", it) }

        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/jose+json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }

        val code = connection.responseCode
        // Replies of 400 and above come from errorStream, so the problem JSON still reaches
        // problem(); a missing stream gives an empty body.
        val stream = if (code >= 400) connection.errorStream else connection.inputStream
        val text = if (method == "HEAD") ""
                   else stream?.bufferedReader()?.use { it.readText() } ?: ""
        return Reply(code, text, connection.getHeaderField("Location")) to connection
    }

    private fun post(s: Session, url: String, payload: String?, accept: String? = null): Reply {
        // The server hands out a nonce with every reply, and an old one is refused. We
        // keep the newest and retry once if it has gone stale.
        repeat(2) { attempt ->
            val nonce = s.nonce ?: http("HEAD", s.directory.getString("newNonce"), null)
                .second.getHeaderField("Replay-Nonce")

            // The newAccount request itself runs before kid is known, so it embeds the key; every
            // later request uses the account URL.
            val identity = if (s.kid != null) "\"kid\":\"${s.kid}\"" else "\"jwk\":${jwk(s.key)}"
            val header = b64(("{\"alg\":\"ES256\",\"nonce\":\"$nonce\",\"url\":\"$url\",$identity}").toByteArray())
            // An empty payload is the POST-as-GET form used to read orders and authorizations;
            // obtain sends "{}" instead to start a challenge.
            val body = if (payload == null) "" else b64(payload.toByteArray())
            val signature = b64(derToRaw(sign(s.key, "$header.$body".toByteArray())))

            val envelope = "{\"protected\":\"$header\",\"payload\":\"$body\",\"signature\":\"$signature\"}"
            val (reply, connection) = http("POST", url, envelope, accept)
            // The nonce is taken from every reply, error replies included, so the retry signs with
            // a fresh one.
            s.nonce = connection.getHeaderField("Replay-Nonce")

            // Only the first attempt retries; a second badNonce falls through to the throw with
            // the server's detail.
            if (reply.code == 400 && reply.body.contains("badNonce") && attempt == 0) return@repeat
            if (reply.code >= 400) throw IllegalStateException(problem(reply))
            return reply
        }
        throw IllegalStateException("Let's Encrypt kept refusing the request.")
    }

    /**
     * Uses the detail field of a JSON problem body; a non-JSON body or a blank detail falls back
     * to the status code.
     */
    private fun problem(reply: Reply): String = runCatching {
        JSONObject(reply.body).optString("detail").takeIf { it.isNotBlank() }
    }.getOrNull() ?: "error ${reply.code}"

    // ---------- the account key, kept like a password ----------

    private fun accountKey(): KeyPair {
        // Reusing this file across runs keeps the same ACME account.
        val file = File(folder, "account.key")
        val factory = KeyFactory.getInstance("EC")

        if (file.exists()) {
            // If the file cannot be opened or parsed, the code falls through and a new key
            // overwrites it.
            runCatching {
                // The stored text holds the private key, a newline, then the public key, each in
                // base64.
                val parts = keys.open(file.readText()).split('\n')
                KeyPair(
                    factory.generatePublic(java.security.spec.X509EncodedKeySpec(decode(parts[1]))),
                    factory.generatePrivate(PKCS8EncodedKeySpec(decode(parts[0]))),
                )
            }.onSuccess { return it }
        }

        val key = newKey()
        folder.mkdirs()
        file.writeText(keys.seal("${encode(key.private.encoded)}\n${encode(key.public.encoded)}"))
        return key
    }

    /**
     * P-256 matches the 32-byte coordinates assumed by unsigned and the ES256 header.
     */
    private fun newKey(): KeyPair =
        KeyPairGenerator.getInstance("EC")
            .apply { initialize(ECGenParameterSpec("secp256r1")) }
            .generateKeyPair()

    // ---------- the work ----------

    /** Runs the whole order. Blocks; call it off the main thread. */
    fun obtain(host: String, staging: Boolean) {
        val directory = JSONObject(http("GET", if (staging) STAGING else PRODUCTION, null).first.body)
        val s = Session(directory, accountKey())

        // The Location of this reply becomes kid for every request after it.
        s.kid = post(s, directory.getString("newAccount"), "{\"termsOfServiceAgreed\":true}").location

        val order = post(s, directory.getString("newOrder"),
            "{\"identifiers\":[{\"type\":\"dns\",\"value\":\"$host\"}]}")
        // The order URL is kept for polling once finalize has been sent.
        val orderUrl = order.location ?: error("No order address.")
        val orderJson = JSONObject(order.body)
        val finalize = orderJson.getString("finalize")

        // The answer we give to the http-01 check: the token, a dot, and our key's fingerprint.
        val thumbprint = MessageDigest.getInstance("SHA-256")
            .digest(jwk(s.key).toByteArray()).let(::b64)

        // Authorizations that are already valid are skipped without a challenge.
        val authorizations = orderJson.getJSONArray("authorizations")
        for (index in 0 until authorizations.length()) {
            val authUrl = authorizations.getString(index)
            val auth = JSONObject(post(s, authUrl, null).body)
            if (auth.optString("status") == "valid") continue

            val challenge = (0 until auth.getJSONArray("challenges").length())
                .map { auth.getJSONArray("challenges").getJSONObject(it) }
                .firstOrNull { it.getString("type") == "http-01" }
                ?: error("Let's Encrypt offered no http check.")

            val token = challenge.getString("token")
            // The answer is placed before the server is told to check, since it may fetch at once.
            answers[token] = "$token.$thumbprint"
            try {
                post(s, challenge.getString("url"), "{}")
                var status = ""
                var detail = ""
                // Polls up to 30 times, 2 s apart. Once the status is valid or invalid, the
                // remaining iterations return at once without sleeping.
                repeat(30) {
                    if (status == "valid" || status == "invalid") return@repeat
                    Thread.sleep(2_000)
                    val now = JSONObject(post(s, authUrl, null).body)
                    status = now.optString("status")
                    // Takes the error detail from the http-01 challenge, or an empty string if
                    // there is none.
                    detail = now.optJSONArray("challenges")
                        ?.let { c -> (0 until c.length()).map { c.getJSONObject(it) }
                            .firstOrNull { it.optString("type") == "http-01" }
                            ?.optJSONObject("error")?.optString("detail") }
                        .orEmpty()
                }
                // A status still pending after all polls also fails here.
                if (status != "valid") {
                    val plain = detail.ifBlank {
                        "Let's Encrypt couldn't reach http://$host/ on port 80. " +
                        "Forward router port 80 to this PC's port ${challengePort()}."
                    }
                    error(plain)
                }
            } finally {
                // The token is removed whether the check passed or threw, so answers holds only
                // checks in progress.
                answers.remove(token)
            }
        }

        // The certificate gets its own key, separate from the account key.
        val privateKey = newKey()
        post(s, finalize,
            "{\"csr\":\"${b64(csr(host, privateKey))}\"}")

        // Polls the order about a minute for its certificate URL; statuses other than valid or
        // invalid keep it waiting.
        var certificateUrl: String? = null
        repeat(30) {
            if (certificateUrl != null) return@repeat
            Thread.sleep(2_000)
            val now = JSONObject(post(s, orderUrl, null).body)
            when (now.optString("status")) {
                "valid"   -> certificateUrl = now.getString("certificate")
                "invalid" -> error("Let's Encrypt rejected the request.")
            }
        }
        val certificateAddress = certificateUrl ?: error("Timed out waiting for the certificate.")
        // The Accept header asks for the chain as PEM, which context later reads.
        val pem = post(s, certificateAddress, null, "application/pem-certificate-chain").body

        folder.mkdirs()
        // The key is written before the certificate, and has() needs both.
        keyFile.writeText(keys.seal(encode(privateKey.private.encoded)))
        certFile.writeText(pem)
    }

    /** Writes a bit of DER: tag, length, then the parts joined. */
    private fun der(tag: Int, vararg parts: ByteArray): ByteArray {
        // Length uses short form under 128 bytes, otherwise 0x81 or 0x82 and then the bytes. For
        // example, a 200-byte body gets 81 C8 and a 300-byte body gets 82 01 2C.
        val body = parts.fold(ByteArray(0)) { a, b -> a + b }
        val length = when {
            body.size < 128 -> byteArrayOf(body.size.toByte())
            body.size < 256 -> byteArrayOf(0x81.toByte(), body.size.toByte())
            else            -> byteArrayOf(0x82.toByte(), (body.size shr 8).toByte(), body.size.toByte())
        }
        return byteArrayOf(tag.toByte()) + length + body
    }

    /**
     * Builds a PKCS#10 request: the request info (version, subject, public key, attributes), the
     * algorithm, then a BIT STRING holding the signature.
     */
    private fun csr(host: String, key: KeyPair): ByteArray {
        val name = der(0x82, host.toByteArray())                       // dnsName
        val san = der(0x30, name)
        val extension = der(0x30,
            der(0x06, byteArrayOf(0x55, 0x1d, 0x11)),                  // subjectAltName
            der(0x04, san))
        // The [0] attributes hold one attribute, an identifier and a set wrapping the extension
        // sequence that carries the subjectAltName.
        val extensions = der(0xa0,
            der(0x30, der(0x06, byteArrayOf(0x2a, 0x86.toByte(), 0x48, 0x86.toByte(), 0xf7.toByte(),
                0x0d, 0x01, 0x09, 0x0e)), der(0x31, der(0x30, extension))))

        val subject = der(0x30, der(0x31, der(0x30,
            der(0x06, byteArrayOf(0x55, 0x04, 0x03)),                  // commonName
            der(0x0c, host.toByteArray()))))

        // key.public.encoded is already a DER SubjectPublicKeyInfo, so it is embedded as is.
        val request = der(0x30,
            der(0x02, byteArrayOf(0)),                                 // version
            subject,
            key.public.encoded,
            extensions)

        val algorithm = der(0x30, der(0x06,
            byteArrayOf(0x2a, 0x86.toByte(), 0x48, 0xce.toByte(), 0x3d, 0x04, 0x03, 0x02)))

        // The signature stays in DER here, unlike the JWS. The leading 0 inside the BIT STRING
        // counts the unused bits.
        return der(0x30, request, algorithm, der(0x03, byteArrayOf(0) + sign(key, request)))
    }
}
