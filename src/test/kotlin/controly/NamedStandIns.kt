package controly

import java.io.File
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * The named-host stand-ins (stubs/NamedHosts.java with the other stubs/...Hosts.java) on 127.0.0.1:443 and
 * :80, as a run here has them, started once for the tests that need them; the tests' hosts file
 * already sends those names here. Their certificate is trusted from then on, by OkHttp and
 * HttpURLConnection alike. Needs the low ports: the tests run as root in their own network.
 */
object NamedStandIns {
    /** The stand-ins' folder, where they keep what they were sent (mail/, checkins.txt...). */
    val folder: File by lazy {
        val out = File("target/test-stand-ins").absoluteFile
        out.deleteRecursively()
        val bin = File(System.getProperty("java.home"), "bin")
        val sources = File("stubs").listFiles { f -> f.name.endsWith("Hosts.java") }!!.map { it.path }
        val javac = ProcessBuilder(listOf(File(bin, "javac").path, "-nowarn", "-d", File(out, "hosts").path) + sources).inheritIO().start()
        check(javac.waitFor() == 0) { "The named-host stand-ins didn't compile" }
        val process = ProcessBuilder(File(bin, "java").path, "-cp", File(out, "hosts").path, "NamedHosts", out.path)
            .redirectErrorStream(true).redirectOutput(File(out, "log.txt")).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val until = System.currentTimeMillis() + 60_000
        while (runCatching { Socket("127.0.0.1", 443).close() }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < until) { "The named-host stand-ins didn't start: " + File(out, "log.txt").readText() }
            Thread.sleep(100)
        }
        val trust = File(out, "trust.p12")
        System.setProperty("javax.net.ssl.trustStore", trust.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
        val store = KeyStore.getInstance("PKCS12").apply { trust.inputStream().use { load(it, "stand-in".toCharArray()) } }
        val context = SSLContext.getInstance("TLS").apply {
            init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }.trustManagers, null)
        }
        SSLContext.setDefault(context)
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
        out
    }

    /** The mails the alert mail stand-in has sent, oldest first. */
    fun mails(): List<String> = File(folder, "mail").listFiles().orEmpty().sortedBy { it.name }.map { it.readText() }
}
