/*
 * Checks the phone remote's HTTPS routes the way a phone uses them, over loopback to the port that
 * WebRemote reports after start(0). The store starts with PIN 2468 and the web remote on; each
 * test starts the server, and @AfterTest stops it. Phone pins its trust to the SHA-256 print of
 * the server's leaf certificate and carries the cookie the server last set, so its calls share one
 * session. The tests cover pairing by shown code or by PIN, key presses, unpairing when the PIN
 * changes, the screen picture and the Settings page.
 */
package controly

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import java.awt.Color
import java.awt.Frame
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.security.MessageDigest
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import javax.swing.SwingUtilities
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.json.JSONObject

@OptIn(ExperimentalTestApi::class)
/** The phone app's HTTPS server, asked over loopback as the phone asks: it trusts the PC by the fingerprint it was shown. */
class PhoneAppTest {
    private val store = Store(File(Files.createTempDirectory("controly").toFile(), "config.json")).apply {
        setPin("2468")
        savePrefs(prefs.copy(webRemote = true, webPort = 0))
    }
    private val model = AppModel(store)
    /**
     * Set as model.web so the model and the tests reach the same server.
     */
    private val web = WebRemote(model).also { model.web = it }

    @AfterTest
    fun stop() = web.stop()

    /** A phone: it keeps the "phone" cookie and takes only the certificate whose print the TV showed. */
    private inner class Phone(fingerprint: String) {
        private var cookie = ""
        private val tls = SSLContext.getInstance("TLS").apply {
            init(null, arrayOf(object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, auth: String) = Unit
                // Only the first certificate in the chain is checked. Its DER bytes, hashed with
                // SHA-256, must equal the fingerprint that was shown, or the handshake fails.
                override fun checkServerTrusted(chain: Array<X509Certificate>, auth: String) {
                    // Each byte becomes two lowercase hex digits, with a negative byte taken as
                    // its unsigned value. So -1 gives ff, and the print is 64 characters long.
                    val print = MessageDigest.getInstance("SHA-256").digest(chain[0].encoded).joinToString("") { "%02x".format(it) }
                    if (print != fingerprint) throw java.security.cert.CertificateException("Not the TV that was shown.")
                }
                override fun getAcceptedIssuers() = emptyArray<X509Certificate>()
            }), null)
        }

        fun call(path: String, body: JSONObject? = null): JSONObject {
            val c = URI("https://127.0.0.1:${web.phonePort}$path").toURL().openConnection() as HttpsURLConnection
            c.sslSocketFactory = tls.socketFactory
            // Any host name passes, since the certificate is matched by its print alone.
            c.setHostnameVerifier { _, _ -> true }
            if (cookie.isNotEmpty()) c.setRequestProperty("Cookie", cookie)
            // A body makes the call a POST with the X-Controly header; without a body it is a
            // plain GET.
            if (body != null) {
                c.requestMethod = "POST"
                c.doOutput = true
                c.setRequestProperty("X-Controly", "1")
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = c.responseCode
            // Only the name=value part before the first ';' is kept, and a later Set-Cookie
            // replaces it.
            c.getHeaderField("Set-Cookie")?.let { cookie = it.substringBefore(';') }
            // Statuses of 400 and up are read from the error stream. The body must be JSON, and
            // the status is added to it for the asserts.
            val text = (if (status < 400) c.inputStream else c.errorStream).bufferedReader().readText()
            return JSONObject(text).put("status", status)
        }
    }

    @Test
    fun `a phone pairs with the shown code, connects with its key and steers the TV`() {
        val pressed = mutableListOf<String>()
        web.press = { pressed += it }
        web.start(0)
        assertTrue(web.phonePort > 0)
        val phone = Phone(web.identity.fingerprint)
        val code = web.pairCode.show()

        // A wrong code that can't match the shown one: 000000, or 111111 when 000000 happens to be
        // the shown code.
        assertEquals(401, phone.call("/api/phone/pair", JSONObject().put("code", "000000".takeIf { it != code } ?: "111111")).getInt("status"))
        // Key presses are refused before any connect.
        assertEquals(401, phone.call("/api/phone/key", JSONObject().put("key", "down")).getInt("status"))
        val key = phone.call("/api/phone/pair", JSONObject().put("code", code).put("name", "Ada's phone")).getString("key")
        assertEquals(listOf("Ada's phone"), store.phones.map { it.name })
        // The code is used up by one pairing.
        assertEquals(401, phone.call("/api/phone/pair", JSONObject().put("code", code)).getInt("status"))

        // Connecting with the key returned by pairing lets the next key press through to
        // web.press.
        assertEquals(200, phone.call("/api/phone/connect", JSONObject().put("key", key)).getInt("status"))
        phone.call("/api/phone/key", JSONObject().put("key", "down"))
        assertEquals(listOf("down"), pressed)

        // A new main PIN unpairs every phone, and its session with it.
        store.setPin("1357")
        // After the PIN change, both the session and the saved key are refused.
        assertEquals(401, phone.call("/api/phone/key", JSONObject().put("key", "down")).getInt("status"))
        assertEquals(401, phone.call("/api/phone/connect", JSONObject().put("key", key)).getInt("status"))
    }

    @Test
    fun `the screen route gives the phone a picture of the TV's window`() {
        web.start(0)
        val phone = Phone(web.identity.fingerprint)
        // Pairs with the store's PIN instead of a shown code.
        val key = phone.call("/api/phone/pair", JSONObject().put("pin", "2468")).getString("key")
        phone.call("/api/phone/connect", JSONObject().put("key", key))
        val frame = Frame("Controly TV").apply { background = Color.BLUE; setSize(320, 180) }
        try {
            SwingUtilities.invokeAndWait { frame.isVisible = true; frame.toFront(); frame.requestFocus() }
            val end = System.currentTimeMillis() + 10_000
            // Waits up to 10 s for the frame to take focus before asking for the picture.
            while (!frame.isFocused && System.currentTimeMillis() < end) Thread.sleep(50)
            val image = phone.call("/api/phone/screen").getString("image")
            assertTrue(image.isNotEmpty())
            assertTrue(model.viewedAt > 0)

            // With liveView off, the same route answers with an empty image.
            store.liveView = false
            assertEquals("", phone.call("/api/phone/screen").getString("image"))
        } finally {
            frame.dispose()
        }
    }

    @Test
    fun `Settings shows a pairing code with the security code, and removes a phone`() = runComposeUiTest {
        web.start(0)
        // Pairs a named phone by PIN first, so Settings has a phone to list and to remove.
        Phone(web.identity.fingerprint).call("/api/phone/pair", JSONObject().put("pin", "2468").put("name", "Ada's phone"))
        setContent { Column { MobileAppSettings(model, web) } }
        onNodeWithText("Show a pairing code").performClick()
        // The security code shown beside the pairing code is derived from the same fingerprint the
        // phone pins.
        onNodeWithText("Security code: " + PhoneTls.securityCode(web.identity.fingerprint)).assertExists()
        onNodeWithText("Ada's phone").performClick()
        waitForIdle()
        assertTrue(store.phones.isEmpty())
        onNodeWithText("No phones are paired.").assertExists()
    }
}
