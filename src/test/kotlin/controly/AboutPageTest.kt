/*
 * Drives Settings › About through Compose UI tests, and drives LicenceCore directly, checking both
 * what the licence server is asked and what the user is told. Licence calls go to a LoopbackServer
 * whose handler gives every request the same answer. Problem reports go to ReportServer, which
 * takes over the program's https connection to the reports host through a JVM-wide proxy, using a
 * certificate that is trusted only while the server is open. All cores, the model and the config
 * share one temporary folder made for each test instance.
 */
package controly

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import java.nio.file.Files
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.json.JSONObject

/** Settings › About, composed behind the licence wall: the licence, the crash logs and a problem report. */
@OptIn(ExperimentalTestApi::class)
class AboutPageTest {
    /**
     * Holds config.json and every licence file the tests create, so no test reads or writes a real
     * settings folder.
     */
    private val folder = Files.createTempDirectory("controly").toFile()
    private val model = AppModel(Store(File(folder, "config.json")))

    /**
     * The page sits in a vertically scrolling Column so that performScrollTo can reach fields and
     * buttons lower down; without it, nodes off screen could not be brought into view.
     */
    private fun androidx.compose.ui.test.ComposeUiTest.show(core: LicenceCore) =
        setContent { Column(Modifier.verticalScroll(rememberScrollState())) { AboutSettings(model, core) } }

    /**
     * The licence and report calls finish off the UI thread, so their sentence appears some frames
     * later; this polls the semantics tree for up to 20 seconds until any node holds the text as a
     * substring.
     */
    private fun androidx.compose.ui.test.ComposeUiTest.waitForText(text: String) =
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun `activating a code reaches the licence server and shows its refusal`() = LoopbackServer {
        // Every request is refused with 403, and the error text in the body is what the page is
        // expected to show word for word.
        403 to """{"error":"That licence code isn't valid."}"""
    }.use { licence ->
        val core = LicenceCore(File(folder, "licence.json"), "device-1", base = licence.url("/api/licence/"))
        runComposeUiTest {
            show(core)
            // Text fields are found by position: index 0 is the licence code here, and index 1 is
            // the report note in the last test, so reordering the page's fields breaks these
            // tests.
            onAllNodes(hasSetTextAction())[0].performTextInput("ABCD-1234")
            onNodeWithText("Use this code").performClick()
            waitForText("That licence code isn't valid.")
        }
        // single() also checks that activating makes exactly one request.
        val asked = licence.asked.single()
        assertEquals("/api/licence/activate", asked.path)
        assertEquals("ABCD-1234", JSONObject(asked.body).getString("code"))
        assertEquals(LicenceState.NeedsInternet, core.state)
    }

    @Test
    fun `a refusing or unreachable licence server leaves the licence where it was, saying why`() = LoopbackServer {
        403 to """{"error":"No free trial for this PC."}"""
    }.use { licence ->
        val core = LicenceCore(File(folder, "licence.json"), "device-1", base = licence.url("/api/licence/"))
        // With no saved licence, refresh makes two calls in order, check and then trial; the
        // message kept is the handler's only answer, and the licence stays unusable.
        core.refresh()
        assertEquals(listOf("/api/licence/check", "/api/licence/trial"), licence.asked.map { it.path })
        assertEquals("No free trial for this PC.", core.message)
        assertEquals(false, core.usable)
        // The post parameter replaces the HTTP call; here it returns an error object, and
        // deactivate returns that error text as its result.
        assertEquals("That licence code isn't registered.", LicenceCore(File(folder, "l2.json"), "d", base = licence.url("/"),
            post = { _, _ -> JSONObject().put("error", "That licence code isn't registered.") }).deactivate())
        // A post that throws IOException gives activate's offline sentence, while a code of only
        // spaces gets its own sentence asking for the code.
        val offline = LicenceCore(File(folder, "l3.json"), "d", post = { _, _ -> throw java.io.IOException("offline") })
        assertEquals("Couldn't reach vendor.example. Check this PC is online.", offline.activate("CODE"))
        assertEquals("Type the code from your email.", offline.activate("  "))
    }

    @Test
    fun `About lists the crash logs and sends a problem report with them`() = ReportServer().use { reports ->
        CrashLog.files.write(IllegalStateException("player stopped at http://anna:pw@tv.example/live"))
        runComposeUiTest {
            // A post returning an empty object lets the licence part of the page load without any
            // server.
            show(LicenceCore(File(folder, "licence.json"), "device-1", post = { _, _ -> JSONObject() }))
            // The sign-in is taken out of the address before the log is kept.
            onNodeWithText("player stopped at http://tv.example/live", substring = true).performScrollTo()
            onAllNodes(hasSetTextAction())[1].performScrollTo().performTextInput("The film froze.")
            onNodeWithText("Send").performScrollTo().performClick()
            waitForText("Sent. Thank you.")
        }
        // Exactly one report must reach the server, and it must be JSON carrying the note and a
        // crashes array.
        val sent = JSONObject(reports.received.single())
        assertEquals("The film froze.", sent.getString("note"))
        assertTrue(sent.getJSONArray("crashes").getString(0).contains("player stopped at http://tv.example/live"))
        // tunnelledTo comes from the proxy's CONNECT line, so this checks that the report went out
        // by the reports host's name over https on port 443, through the proxy.
        assertEquals("app-reports.example:443", reports.tunnelledTo)
    }

    /**
     * The reports server, reached the way the program reaches it, by its name over https: a proxy
     * on a free loopback port takes the program's connection and answers it with a certificate
     * for app-reports.example that this JVM is told to trust while the test runs.
     */
    private class ReportServer : AutoCloseable {
        /**
         * Appended on the accept thread and read on the test thread, so it uses a thread-safe
         * list.
         */
        val received = java.util.concurrent.CopyOnWriteArrayList<String>()
        /**
         * Volatile for the same reason: it is written by the accept thread and read by the test.
         */
        @Volatile var tunnelledTo = ""
        /**
         * Holds the generated key store, the exported certificate and the trust store.
         */
        private val keys = Files.createTempDirectory("tls").toFile()
        /**
         * Port 0 picks any free port, and the socket listens on loopback only; its address is what
         * the proxy selector hands out.
         */
        private val socket = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        /**
         * Kept so that every other host keeps its usual proxy, and so close can put the selector
         * back.
         */
        private val before = ProxySelector.getDefault()

        init {
            // Uses keytool from the running JDK, so the files it writes match this JVM's key store
            // support.
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            // Each keytool step must exit with 0, or check throws and construction fails.
            fun run(vararg args: String) = check(ProcessBuilder(keytool, *args).redirectErrorStream(true).start().waitFor() == 0)
            // Makes an EC key pair whose certificate names the reports host both as CN and as a
            // DNS subject alternative name; https hostname checking needs the SAN to match the
            // name the client connects to.
            run("-genkeypair", "-keystore", "$keys/key.p12", "-storepass", "secret", "-alias", "a", "-keyalg", "EC",
                "-dname", "CN=app-reports.example", "-ext", "SAN=dns:app-reports.example", "-validity", "2")
            // The certificate is exported and then imported into a separate trust store that holds
            // only it.
            run("-exportcert", "-keystore", "$keys/key.p12", "-storepass", "secret", "-alias", "a", "-file", "$keys/a.cer")
            run("-importcert", "-noprompt", "-keystore", "$keys/trust.p12", "-storepass", "secret", "-alias", "a", "-file", "$keys/a.cer")
            val store = KeyStore.getInstance("PKCS12").apply { File(keys, "key.p12").inputStream().use { load(it, "secret".toCharArray()) } }
            // Server-side TLS context that presents the generated key; the nulls take the default
            // trust managers and randomness.
            val tls = SSLContext.getInstance("TLS").apply {
                init(KeyManagerFactory.getInstance("PKIX").apply { init(store, "secret".toCharArray()) }.keyManagers, null, null)
            }
            // Points the JVM's default trust store at the file holding only this certificate;
            // close clears both properties.
            System.setProperty("javax.net.ssl.trustStore", "$keys/trust.p12")
            System.setProperty("javax.net.ssl.trustStorePassword", "secret")
            ProxySelector.setDefault(object : ProxySelector() {
                // Only the reports server goes through it, also for clients made while it runs.
                override fun select(uri: URI) =
                    if (uri.host == "app-reports.example") listOf(Proxy(Proxy.Type.HTTP, socket.localSocketAddress)) else before.select(uri)
                // Failures are ignored; the test sees them as a missing report instead.
                override fun connectFailed(uri: URI, sa: SocketAddress, e: java.io.IOException) {}
            })
            // Daemon thread, so it never keeps the JVM alive. runCatching swallows any failed
            // connection so the loop keeps serving, including the accept failure after close,
            // which then ends the loop through isClosed.
            thread(isDaemon = true) {
                while (!socket.isClosed) runCatching {
                    socket.accept().use { plain ->
                        val input = plain.getInputStream().bufferedReader(Charsets.ISO_8859_1)
                        // The first proxy line is "CONNECT host:port HTTP/1.1", and its second
                        // word is the target, for example "app-reports.example:443".
                        tunnelledTo = input.readLine().split(' ')[1]
                        // Skips the rest of the proxy request headers, up to the blank line.
                        while (input.readLine().isNotEmpty()) { }
                        // After this reply the same socket carries the client's TLS, which is
                        // wrapped on the next line in server mode.
                        plain.getOutputStream().apply { write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); flush() }
                        (tls.socketFactory.createSocket(plain, "127.0.0.1", socket.localPort, false) as SSLSocket).use { secure ->
                            secure.useClientMode = false
                            val stream = secure.getInputStream()
                            // Reads the request head a byte at a time from the raw stream rather
                            // than through a buffered reader, so no body bytes are read ahead and
                            // lost before readNBytes.
                            val head = generateSequence { readLine(stream) }.takeWhile { it.isNotEmpty() }.toList()
                            // Matches the header name case-insensitively; with no Content-Length
                            // the body is taken as 0 bytes.
                            val length = head.firstOrNull { it.startsWith("Content-Length:", true) }?.substringAfter(':')?.trim()?.toInt() ?: 0
                            received += String(stream.readNBytes(length), Charsets.UTF_8)
                            // Connection: close, because each accepted connection serves exactly
                            // one request.
                            secure.getOutputStream().apply { write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\n{}".toByteArray()); flush() }
                        }
                    }
                }
            }
        }

        /**
         * Stops at \n or at the end of the stream and drops \r; each byte becomes one char, so
         * only ASCII headers read correctly. An empty result ends the takeWhile above, including
         * at the end of the stream.
         */
        private fun readLine(stream: java.io.InputStream): String = buildString {
            while (true) {
                val c = stream.read()
                if (c < 0 || c == '\n'.code) break
                if (c != '\r'.code) append(c.toChar())
            }
        }

        /**
         * Puts back the proxy selector and clears the trust store properties, then closes the
         * socket, which ends the accept loop.
         */
        override fun close() {
            ProxySelector.setDefault(before)
            System.clearProperty("javax.net.ssl.trustStore")
            System.clearProperty("javax.net.ssl.trustStorePassword")
            socket.close()
        }
    }
}
