/*
 * Loads or creates a P-256 EC private key and a self-signed X.509 certificate, stored as two files
 * in the folder and cached in memory after the first load. Every public member goes through
 * load(), which reads both files and calls create() when either read or parse fails. create()
 * builds the certificate's DER bytes with der() and signs them. context() places the cached pair
 * in an in-memory keystore for TLS.
 */
package controly

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * The phone's own identity: an EC key pair and a self-signed certificate, kept as files in [folder]
 * and created on first use.
 */
class PhoneIdentity(private val folder: File) {

    /**
     * Null until the first load() succeeds. After that, every caller gets this same pair.
     */
    private var loaded: Pair<PrivateKey, X509Certificate>? = null

    /**
     * The lock stops two first callers from each generating a key and overwriting each other's
     * files.
     */
    @Synchronized
    private fun load(): Pair<PrivateKey, X509Certificate> {
        loaded?.let { return it }
        val keyFile = File(folder, "phone.key")
        val certFile = File(folder, "phone.crt")
        // Any exception, such as a missing file or bad bytes in either file, gives null here and
        // leads to a new identity.
        val existing = runCatching {
            val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(keyFile.readBytes()))
            key to parse(certFile.readBytes())
        }.getOrNull()
        // Creating a new pair overwrites both files, so the fingerprint and security code change.
        val pair = existing ?: run {
            val (key, certDer) = create()
            folder.mkdirs()
            keyFile.writeBytes(key.encoded)
            certFile.writeBytes(certDer)
            key to parse(certDer)
        }
        loaded = pair
        return pair
    }

    /** The certificate's SHA-256 fingerprint, lowercase hex. */
    val fingerprint: String
        get() = MessageDigest.getInstance("SHA-256").digest(load().second.encoded)
            .joinToString("") { "%02x".format(it) }

    val certificate: X509Certificate get() = load().second

    /** An SSLContext that presents this phone's key and certificate. */
    fun context(): SSLContext {
        val (key, cert) = load()
        val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            // A keystore must be initialised, here as empty, before setKeyEntry will accept
            // entries.
            load(null, null)
            setKeyEntry("phone", key, CharArray(0), arrayOf(cert))
        }
        // The empty password must match the one used for the key entry above.
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(store, CharArray(0)) }
        return SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, null, null) }
    }

    private fun parse(der: ByteArray): X509Certificate =
        CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(der)) as X509Certificate

    /** Mints a minimal self-signed X.509 certificate by hand, DER-encoded. */
    private fun create(): Pair<PrivateKey, ByteArray> {
        val gen = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
        val keyPair = gen.generateKeyPair()
        val sigAlg = der(0x30, der(0x06, byteArrayOf(0x2A, 0x86.toByte(), 0x48, 0xCE.toByte(), 0x3D, 0x04, 0x03, 0x02)))
        val name = der(0x30, der(0x31, der(0x30, der(0x06, byteArrayOf(0x55, 0x04, 0x03)),
            der(0x0C, "Controly TV".toByteArray())))) // SEQUENCE{ SET{ SEQUENCE{ OID(CN), UTF8 "Controly TV" } } }
        val validity = der(0x30, der(0x17, "200101000000Z".toByteArray()), der(0x18, "20750101000000Z".toByteArray()))
        // BigInteger(120, …) lies in 0 to 2^120−1, so adding one keeps the serial at least 1.
        // toByteArray() prepends a zero byte when the top bit is set, which keeps the DER INTEGER
        // positive.
        val serial = BigInteger(120, SecureRandom()).add(BigInteger.ONE)
        // The issuer and subject are the same name, which makes the certificate self-signed. There
        // is no explicit version field.
        val tbs = der(0x30, der(0x02, serial.toByteArray()), sigAlg, name, validity, name, keyPair.public.encoded)
        val sig = Signature.getInstance("SHA256withECDSA").apply { initSign(keyPair.private); update(tbs) }.sign()
        // The leading 0x00 in the BIT STRING is the count of unused bits.
        return keyPair.private to der(0x30, tbs, sigAlg, der(0x03, byteArrayOf(0x00) + sig))
    }

    /** One DER element: tag, length (short or long form up to two bytes), then the concatenated parts. */
    private fun der(tag: Int, vararg parts: ByteArray): ByteArray {
        val body = ByteArrayOutputStream().apply { parts.forEach { write(it) } }.toByteArray()
        val len = body.size
        val header = when {
            // For example, a 200-byte body gets the header 0x81 0xC8, and a 300-byte body gets
            // 0x82 0x01 0x2C.
            len < 128 -> byteArrayOf(len.toByte())
            len < 256 -> byteArrayOf(0x81.toByte(), len.toByte())
            else -> byteArrayOf(0x82.toByte(), (len shr 8).toByte(), len.toByte())
        }
        return byteArrayOf(tag.toByte()) + header + body
    }
}
