package controly

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * The doorbell rung by the web remote's webhook, and by Ring's cloud (the stand-in in
 * stubs/RingHosts.java); its popup shows a new secret at once.
 */
@OptIn(ExperimentalTestApi::class)
class DoorbellTest {
    private fun model() = AppModel(Store(File(Files.createTempDirectory("controly").toFile(), "config.json")))

    /**
     * Sends the body as a POST with any extra headers and returns only the HTTP status;
     * responseCode is read before disconnect, so the request completes first.
     */
    private fun post(url: String, body: String, headers: Map<String, String> = emptyMap()): Int =
        (URL(url).openConnection() as HttpURLConnection).run {
            requestMethod = "POST"
            doOutput = true
            headers.forEach { (k, v) -> setRequestProperty(k, v) }
            outputStream.use { it.write(body.toByteArray()) }
            responseCode.also { disconnect() }
        }

    @Test
    fun aRingWithTheTokenBringsItsPictureAndAWrongTokenIsRefused() {
        val model = model()
        val web = WebRemote(model)
        // Port 0 lets the server take a free port, which is read back through web.port.
        web.start(0)
        try {
            val address = "http://127.0.0.1:${web.port}/api/doorbell"
            val picture = java.io.ByteArrayOutputStream().also {
                // A real 64 by 48 PNG, so the test can tell the picture was decoded by checking
                // its width.
                javax.imageio.ImageIO.write(java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it)
            }.toByteArray()
            val ring = JSONObject().put("title", "Front door").put("image", "data:image/png;base64," + java.util.Base64.getEncoder().encodeToString(picture)).toString()
            // A wrong token gets 401 and must leave model.doorbell null.
            assertEquals(401, post(address, ring, mapOf("X-Doorbell-Token" to "not-the-secret")))
            assertNull(model.doorbell)
            assertEquals(200, post(address, ring, mapOf("X-Doorbell-Token" to model.store.doorbellToken)))
            val shown = assertNotNull(model.doorbell)
            assertEquals("Front door", shown.title)
            assertEquals(64, shown.image?.width)
        } finally {
            web.stop()
        }
    }

    @Test
    fun ringSignsInWithItsCodeAndADingRingsTheDoorbell() = runBlocking {
        val folder = NamedStandIns.folder
        val model = model()
        val (asked, wantsCode) = ringSignIn(model.store, "ring@example.com", "ring-pass", null)
        assertTrue(wantsCode, asked)
        // A bad code is refused, and the answer still asks for a code.
        assertEquals("Wrong email, password or code." to true, ringSignIn(model.store, "ring@example.com", "ring-pass", "000000x"))
        val code = File(folder, "ring/code.txt").readText().trim()
        assertEquals("Signed in to Ring." to false, ringSignIn(model.store, "ring@example.com", "ring-pass", code))

        // watchRing keeps running until cancelled, so it is launched on its own coroutine and
        // cancelled at the end.
        val watching = launch(Dispatchers.Default) { watchRing(model) }
        withTimeout(20_000) { while (!RingState.status.startsWith("Watching")) delay(100) }
        assertEquals(listOf("Front Door"), RingState.devices)
        assertEquals(200, post("https://api.ring.com/ding", ""))
        withTimeout(20_000) { while (model.doorbell == null) delay(100) }
        assertEquals("Front Door", model.doorbell?.title)
        assertNotNull(model.doorbell?.image)
        watching.cancel()
    }

    @Test
    fun aNewSecretShowsAtOnce() = runComposeUiTest {
        val model = model().apply { store.setupDone = true }
        val old = model.store.doorbellToken
        showTv(model)
        model.open(Section.Cameras)
        until("the page") { onAllNodesWithText("Doorbell").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Doorbell").performClick()
        until("the popup") { onAllNodesWithText("Secret: $old").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Make a new secret").performClick()
        // The new secret is saved in the store at once, before the popup is checked for it.
        assertNotEquals(old, model.store.doorbellToken)
        until("the new secret") { onAllNodesWithText("Secret: " + model.store.doorbellToken).fetchSemanticsNodes().isNotEmpty() }
    }
}
