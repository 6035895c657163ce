package controly

import java.io.File
import java.io.FileInputStream
import java.net.Socket
import java.nio.file.Files
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * The Free TV and Plex stand-in (stubs/FreeTvServer.java) on :8881, and the named-host stand-in
 * on :443 that passes plex.tv and TVMaze on to it, as the start command runs them; each started
 * once for the tests that need it, unless one already answers, and stopped when they end.
 */
object FreeTvStandIn {
    const val address = "http://127.0.0.1:8881"
    private val folder = File("target/stand-ins")

    private val started: Unit by lazy {
        if (!answers(8881)) start("stubs/FreeTvServer.java", "8881")
        if (!answers(443)) start("stubs/NamedHosts.java", folder.path)
    }

    private fun answers(port: Int) = runCatching { Socket("127.0.0.1", port).close() }.isSuccess

    private fun start(vararg args: String) {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, *args).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val out = process.inputStream.bufferedReader()
        out.readLine() ?: error("${args[0]} didn't start")
        Thread { out.forEachLine { } }.apply { isDaemon = true }.start()
    }

    /** A model on a fresh settings file, set up, with nothing chosen for Free TV yet. */
    fun model(): AppModel {
        started
        val store = Store(File(Files.createTempDirectory("controly").toFile(), "config.json"))
        store.setupDone = true
        return AppModel(store)
    }

    /** Runs [block] with https trusting the named-host stand-in's certificate, as the start command's trust store does. */
    fun <T> trusted(block: () -> T): T {
        started
        val trust = File(folder, "trust.p12").path
        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream(trust).use { load(it, "stand-in".toCharArray()) } }
        val tls = SSLContext.getInstance("TLS").apply {
            init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers, null)
        }
        val before = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        System.setProperty("javax.net.ssl.trustStore", trust)
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
        try {
            return block()
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(before)
            System.clearProperty("javax.net.ssl.trustStore")
            System.clearProperty("javax.net.ssl.trustStorePassword")
        }
    }
}
