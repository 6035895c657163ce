package controly

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.json.JSONObject

/**
 * Outside access as the program starts it: the loop against the DuckDNS and address-echo stand-ins
 * (stubs/RemoteHosts.java), the router stand-in (stubs/UpnpRouter.java) on the tests' namespace's
 * own home network, and Debian's pebble as Let's Encrypt; then the outside page it opens.
 */
@OptIn(ExperimentalTestApi::class)
class RemoteAccessTest {
    private companion object {
        const val HOST = "myhome.duckdns.org"
        const val SECRET = "JBSWY3DPEHPK3PXP"
        val store = Store(File(Files.createTempDirectory("controly").toFile(), "config.json")).apply {
            setPin("2468")
            saveRemote(RemoteConfig(enabled = true, totpSecret = SECRET,
                ddns = DdnsConfig(enabled = true, provider = "duckdns", host = HOST, secret = "stand-in-token", upnp = true)))
        }
        val model = AppModel(store)

        /** The stand-ins' folder, once the loop has given the outside page its certificate. */
        val started: File by lazy {
            val folder = NamedStandIns.folder
            // The tests' namespace (stubs/netns/bin/java) has a home network beside lo, which SSDP's multicast goes to.
            val java = File(System.getProperty("java.home"), "bin/java").path
            val router = ProcessBuilder(java, "stubs/UpnpRouter.java", File(folder, "mappings.txt").path).redirectErrorStream(true).start()
            Runtime.getRuntime().addShutdownHook(Thread { router.destroy() })
            router.inputStream.bufferedReader().readLine() ?: error("The router stand-in didn't start")
            model.web = WebRemote(model)
            model.remote = RemoteAccess(model)
            model.advertise()
            waitFor("the outside page") { model.web?.secureRunning == true }
            folder
        }

        fun waitFor(what: String, done: () -> Boolean) {
            val until = System.currentTimeMillis() + 120_000
            while (!done()) {
                check(System.currentTimeMillis() < until) { "Waited in vain for $what: ${model.remote?.certificateStatus}" }
                Thread.sleep(200)
            }
        }

        /** pebble's root, which a browser out there would trust as it trusts Let's Encrypt's. */
        val pebbleTrust: SSLContext by lazy {
            val root = URI("https://127.0.0.1:15000/roots/0").toURL().openConnection() as HttpsURLConnection
            val any = SSLContext.getInstance("TLS").apply {
                init(null, arrayOf(object : javax.net.ssl.X509TrustManager {
                    override fun checkClientTrusted(chain: Array<X509Certificate>, auth: String) = Unit
                    override fun checkServerTrusted(chain: Array<X509Certificate>, auth: String) = Unit
                    override fun getAcceptedIssuers() = emptyArray<X509Certificate>()
                }), null)
            }
            root.sslSocketFactory = any.socketFactory
            root.setHostnameVerifier { _, _ -> true }
            val keys = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                load(null, null)
                setCertificateEntry("pebble", root.inputStream.use { CertificateFactory.getInstance("X.509").generateCertificate(it) })
            }
            SSLContext.getInstance("TLS").apply {
                init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers, null)
            }
        }
    }

    @Test
    fun theLoopNamesTheHomeOpensTheRouterGetsACertificateAndFollowsAPortMove() {
        val folder = started
        val remote = model.remote!!
        assertEquals("Updated $HOST to 127.0.0.2.", remote.hostnameStatus)
        assertEquals(listOf("$HOST 127.0.0.2"), File(folder, "ddns.txt").readLines())
        assertEquals("Router port 8443 is open. Router port 80 is open.", remote.routerStatus)
        assertEquals(listOf("80 10.77.0.2:8481", "8443 10.77.0.2:8443"), File(folder, "mappings.txt").readLines())
        assertEquals("Certificate saved for $HOST.", remote.certificateStatus)
        assertTrue(remote.certificates.goodFor(HOST))

        // The outside port moves: the router lets go of the old one and opens the new, where the page comes back.
        assertEquals(null, model.web!!.changeOutsidePort(9443))
        waitFor("the page on 9443") {
            model.web?.secureRunning == true && File(folder, "mappings.txt").readLines() == listOf("80 10.77.0.2:8481", "9443 10.77.0.2:9443")
        }
    }

    @Test
    fun theOutsidePageAsksForThePinThenTheTwoStepCodeAndRefusesAWrongOne() {
        started
        waitFor("the outside page") { model.web?.secureRunning == true }
        var cookie = ""
        fun call(path: String, body: JSONObject? = null): Pair<Int, JSONObject> {
            // By name, through pebble's certificate: the page is what a phone out there would see.
            val c = URI("https://$HOST:${store.remote.port}$path").toURL().openConnection() as HttpsURLConnection
            c.sslSocketFactory = pebbleTrust.socketFactory
            if (cookie.isNotEmpty()) c.setRequestProperty("Cookie", cookie)
            if (body != null) {
                c.requestMethod = "POST"
                c.doOutput = true
                c.setRequestProperty("X-Controly", "1")
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            c.getHeaderField("Set-Cookie")?.let { cookie = it.substringBefore(';') }
            val text = (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()
            return c.responseCode to JSONObject(text)
        }
        // The sign-in alert goes to a verified address.
        val (pending, _) = AlertMail.register("me@home.example")
        store.alertMail = AlertMail.verify(pending!!, Regex("\\d{6}").find(NamedStandIns.mails().last())!!.value).first!!
        store.savePrefs(store.prefs.copy(emailAlerts = true))
        assertEquals(401, call("/api/state").first)
        assertEquals("code", call("/api/login", JSONObject().put("pin", "2468")).second.getString("step"))
        val right = Totp.codeAt(Totp.base32(SECRET)!!, System.currentTimeMillis() / 30_000)
        val wrong = "%06d".format((right.toInt() + 500_000) % 1_000_000)
        val (refused, said) = call("/api/login", JSONObject().put("pin", "2468").put("code", wrong))
        assertEquals(401, refused)
        assertTrue(said.getString("error").startsWith("That code isn't right."), said.toString())
        val until = System.currentTimeMillis() + 10_000
        while (NamedStandIns.mails().none { "Controly TV: remote-failed" in it }) {
            check(System.currentTimeMillis() < until) { "No sign-in alert was mailed" }
            Thread.sleep(100)
        }
        assertEquals(200, call("/api/login", JSONObject().put("pin", "2468").put("code", right)).first)
        assertEquals(200, call("/api/state").first)
        assertEquals(listOf("signed in", "wrong two-step code"), SignIns.list(store).map { it.note })
    }

    @Test
    fun twoStepSignInIsSetUpAtThePcOnlyWithARightCodeFromTheShownSecret() = runComposeUiTest {
        val home = Store(File(Files.createTempDirectory("controly").toFile(), "config.json")).apply { setPin("2468") }
        val model = AppModel(home)
        val web = WebRemote(model)
        setContent { Column { WebRemoteSettings(model, web) } }
        onNodeWithText("Set up two-step sign-in").performClick()
        val secret = home.remote.totpPending
        onNodeWithText("Or type this key into the app: " + secret.chunked(4).joinToString(" ")).assertExists()
        val right = Totp.codeAt(Totp.base32(secret)!!, System.currentTimeMillis() / 30_000)
        onAllNodes(hasSetTextAction())[1].performTextInput("%06d".format((right.toInt() + 500_000) % 1_000_000))
        onNodeWithText("Confirm the code").performClick()
        onNodeWithText("That code isn't right. Codes change every 30 seconds.").assertExists()
        assertFalse(home.remote.twoStepSetUp)
        onAllNodes(hasSetTextAction())[1].performTextInput(right)
        onNodeWithText("Confirm the code").performClick()
        onNodeWithText("Two-step sign-in is set up.").assertExists()
        assertEquals(secret, home.remote.totpSecret)
    }
}
