/*
 * Runs a WebRemote for a store whose PIN is 2468 and calls it over loopback with Java's
 * HttpClient. Browser keeps the cookie from the latest Set-Cookie and adds the X-Controly header
 * to POSTs, while json folds the HTTP status into the parsed reply so both can be checked. The
 * tests cover sign-in, lockout, the PIN change, Host and address checks, the Settings toggle and
 * port move, and approving extra time asked for on the TV. The server is stopped after each test.
 */
package controly

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.json.JSONObject

/** The web remote's server, its sign-in and its routes, asked over loopback as the browser page asks. */
@OptIn(ExperimentalTestApi::class)
class WebRemoteTest {
    /**
     * PIN and prefs are saved before the model and web remote are made from this store.
     */
    private val store = Store(File(Files.createTempDirectory("controly").toFile(), "config.json")).apply {
        setPin("2468")
        // Port 0: the system picks a free one.
        savePrefs(prefs.copy(webRemote = true, webPort = 0))
    }
    private val model = AppModel(store)
    private val web = WebRemote(model).also { model.web = it }

    @AfterTest
    fun stop() = web.stop()

    /** A browser at the page: it keeps the sign-in cookie and sends the page's header unless told not to. */
    private inner class Browser {
        private val client = HttpClient.newHttpClient()
        private var cookie = ""

        // Without a body this is a GET with no X-Controly header; with one it is a POST, carrying
        // the header unless header is false.
        fun call(path: String, body: JSONObject? = null, header: Boolean = true): Pair<Int, String> {
            val ask = HttpRequest.newBuilder(URI("http://127.0.0.1:${web.port}$path"))
            if (cookie.isNotEmpty()) ask.header("Cookie", cookie)
            if (body != null) {
                if (header) ask.header("X-Controly", "1")
                ask.POST(HttpRequest.BodyPublishers.ofString(body.toString()))
            }
            val reply = client.send(ask.build(), HttpResponse.BodyHandlers.ofString())
            // Keeps only name=value before the first semicolon; a reply without Set-Cookie leaves
            // the old cookie in place.
            reply.headers().firstValue("Set-Cookie").ifPresent { cookie = it.substringBefore(';') }
            return reply.statusCode() to reply.body()
        }

        // Throws on a body that isn't a JSON object; status is added to the parsed object.
        fun json(path: String, body: JSONObject? = null): JSONObject =
            call(path, body).let { (status, text) -> JSONObject(text).put("status", status) }
    }

    private fun pin(pin: String) = JSONObject().put("pin", pin)

    @Test
    fun `the page signs in with the PIN and its pad steers the TV`() {
        // This test never calls web.start; advertise is called before any request.
        model.advertise()
        val pressed = mutableListOf<String>()
        // Keys from the page are recorded here instead of reaching the TV.
        web.press = { pressed += it }
        val browser = Browser()

        val (status, page) = browser.call("/")
        assertEquals(200, status)
        assertTrue("/remote.js" in page)
        assertEquals(200, browser.call("/remote.js").first)
        // State needs sign-in, so it answers 401 before login.
        assertEquals(401, browser.json("/api/state").getInt("status"))

        assertEquals("Wrong PIN.", browser.json("/api/login", pin("1111")).getString("error"))
        // The right PIN sets the cookie that later calls send.
        assertEquals(200, browser.json("/api/login", pin("2468")).getInt("status"))
        assertEquals("Home", browser.json("/api/state").getString("section"))

        browser.json("/api/key", JSONObject().put("key", "down"))
        assertEquals(listOf("down"), pressed)
        browser.json("/api/open", JSONObject().put("tab", "Radio"))
        assertEquals(Section.Radio, model.section)
        // A change without the page's own header is someone else's page.
        assertEquals(403, browser.call("/api/open", JSONObject().put("tab", "Home"), header = false).first)
        // The refused call changed nothing.
        assertEquals(Section.Radio, model.section)

        // Logout ends the session, so state is 401 again.
        browser.json("/api/logout", JSONObject())
        assertEquals(401, browser.json("/api/state").getInt("status"))
    }

    @Test
    fun `wrong PINs lock the door even to the right one, and a new PIN ends each visit`() {
        web.start(0)
        val guesser = Browser()
        // Five wrong PINs, 0001 to 0005: the fourth still says Wrong PIN, the fifth locks.
        val said = (1..5).map { guesser.json("/api/login", pin("000$it")).getString("error") }
        assertEquals("Wrong PIN.", said[3])
        assertEquals("Too many tries. Locked for 30s.", said[4])
        // While locked even the right PIN is refused with a wait message.
        assertTrue(guesser.json("/api/login", pin("2468")).getString("error").startsWith("Too many tries. Wait"))

        // A second WebRemote on its own port, where signing in succeeds while the first is locked.
        val other = WebRemote(model)
        other.start(0)
        try {
            val visit = HttpClient.newHttpClient()
            // Sends a dummy none=1 cookie when none is given, so every request has a Cookie
            // header.
            fun ask(path: String, cookie: String = "", body: String? = null) = visit.send(
                HttpRequest.newBuilder(URI("http://127.0.0.1:${other.port}$path")).header("Cookie", cookie.ifEmpty { "none=1" })
                    .apply { if (body != null) header("X-Controly", "1").POST(HttpRequest.BodyPublishers.ofString(body)) }.build(),
                HttpResponse.BodyHandlers.ofString(),
            )
            val cookie = ask("/api/login", body = """{"pin":"2468"}""").headers().firstValue("Set-Cookie").get().substringBefore(';')
            assertEquals(200, ask("/api/state", cookie).statusCode())
            // Changing the store's PIN makes the cookie won with the old one fail.
            store.setPin("1357")
            assertEquals(401, ask("/api/state", cookie).statusCode())
        } finally {
            other.stop()
        }
    }

    @Test
    fun `a page opened by another name, or from outside the house, is refused`() {
        web.start(0)
        // A name that isn't this PC's is how a rebinding page would reach it.
        Socket("127.0.0.1", web.port).use { socket ->
            socket.getOutputStream().write("GET / HTTP/1.1\r\nHost: evil.example\r\nConnection: close\r\n\r\n".toByteArray())
            // The raw request names a foreign Host; the first reply line carries status 403.
            assertTrue(socket.getInputStream().bufferedReader().readLine().contains(" 403"))
        }
        assertTrue(WebRemote.isHomeAddress(InetAddress.getByName("192.168.1.20")))
        assertTrue(WebRemote.isHomeAddress(InetAddress.getByName("fd00::5")))
        assertFalse(WebRemote.isHomeAddress(InetAddress.getByName("203.0.113.9")))
    }

    @Test
    fun `Settings turns the page on and off and moves its port`() = runComposeUiTest {
        // The remote starts off, so the first click on Web remote turns it on.
        store.savePrefs(store.prefs.copy(webRemote = false))
        setContent { Column { WebRemoteSettings(model, web) } }
        onNodeWithText("Web remote").performClick()
        waitForIdle()
        assertTrue(web.running)
        assertTrue(store.prefs.webRemote)
        onNodeWithText("On a phone in the house, open:").assertExists()

        // Binds and closes a socket on port 0 to learn a free port number.
        val free = ServerSocket(0).use { it.localPort }
        // The port field is the only text field; it is cleared before the new number is typed.
        onNode(hasSetTextAction()).performTextClearance()
        onNode(hasSetTextAction()).performTextInput("$free")
        onNodeWithText("Use this port").performClick()
        onNodeWithText("Saved.").assertExists()
        // The running server has moved and the prefs hold the new port.
        assertEquals(free, web.port)
        assertEquals(free, store.prefs.webPort)

        // A second click stops the server.
        onNodeWithText("Web remote").performClick()
        waitForIdle()
        assertFalse(web.running)
    }

    @Test
    fun `more time asked for on the TV is given from the page`() = runComposeUiTest {
        // One daily minute, then 60 used, so the remaining time checked at the end is the granted
        // 15 minutes alone.
        val kid = defaultAdult().copy(id = "k", name = "Ada", admin = false, owner = false, dailyMinutes = 1)
        store.saveProfiles(listOf(kid))
        // The child is signed in before the TV is shown.
        model.signIn(store.profiles.single())
        store.addScreenTime("k", 60)
        web.start(0)
        showTv(model)
        askForMoreTime(model, store.profiles.single())
        mainClock.advanceTimeByFrame()
        waitForIdle()
        // Chosen as on the TV: highlighted, then OK.
        onNodeWithText("Ask a grown-up for 15 more minutes").requestFocus()
        onNodeWithText("Ask a grown-up for 15 more minutes").performKeyInput { pressKey(Key.Enter) }
        mainClock.advanceTimeByFrame()
        waitForIdle()
        assertEquals("Asked. A grown-up can say yes on the web remote.", model.notice)

        val grownUp = Browser()
        grownUp.json("/api/login", pin("2468"))
        // The first pending request; its id is sent back with approve set to true.
        val asked = grownUp.json("/api/pc/approvals").getJSONArray("requests").getJSONObject(0)
        assertEquals("Ada", asked.getString("name"))
        val after = grownUp.json("/api/pc/approvals", JSONObject().put("id", asked.getString("id")).put("approve", true))
        // The approving POST answers with the list, now empty.
        assertEquals(0, after.getJSONArray("requests").length())
        // 15 minutes is 900 seconds.
        assertEquals(15 * 60, store.remainingSeconds(store.profiles.single()))
    }
}
