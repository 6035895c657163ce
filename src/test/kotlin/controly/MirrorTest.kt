/*
 * Talks to the TV's mirroring port over TLS as a phone would: it sends Mirror's hello with a key,
 * then reads a 7-byte answer header followed by its text. The web remote is started in the
 * constructor and set as model.web, and each test gets its own folder, store with a PIN, and
 * server, stopped after the test. ffmpeg must be on the path. It encodes the H.264 the phone sends
 * and, in one test, decodes it to raw BGRA to compare with the shown picture. The tests cover an
 * unpaired key, a paired phone whose frames are drawn, turned and ended with Back, and undecodable
 * video that ends the session with a reason.
 */
package controly

import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.test.runComposeUiTest
import java.io.DataInputStream
import java.io.File
import java.nio.file.Files
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import kotlin.math.abs
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** A phone mirroring its screen through the door the phone server opens, speaking Mirror's framing. */
@OptIn(ExperimentalTestApi::class)
class MirrorTest {
    private val folder = Files.createTempDirectory("controly").toFile()
    private val store = Store(File(folder, "config.json")).apply {
        setupDone = true
        setPin("2468")
        // The web remote is switched on in the prefs before the model is built.
        savePrefs(prefs.copy(webRemote = true, webPort = 0))
    }
    private val model = AppModel(store)
    /**
     * Started for every test and stopped by stop after each one.
     */
    private val web = WebRemote(model).also { model.web = it; it.start(0) }

    @AfterTest
    fun stop() = web.stop()

    /** Knocks with [key]; gives the socket and the answer's code and text. */
    private fun knock(key: String): Triple<SSLSocket, Int, String> {
        val tls = SSLContext.getInstance("TLS").apply {
            init(null, arrayOf(object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, auth: String) = Unit
                override fun checkServerTrusted(chain: Array<X509Certificate>, auth: String) = Unit
                override fun getAcceptedIssuers() = emptyArray<X509Certificate>()
            }), null)
        }
        // Connects to the mirroring port, not the web remote's port.
        val socket = tls.socketFactory.createSocket("127.0.0.1", model.mirroring.port) as SSLSocket
        // The hello carries the key the TV looks up among paired phones.
        socket.outputStream.write(Mirror.hello(key))
        val (code, text) = answer(socket)
        return Triple(socket, code, text)
    }

    private fun answer(socket: SSLSocket): Pair<Int, String> {
        val input = DataInputStream(socket.inputStream)
        // The 7-byte header gives the code and the length of the text that follows; readFully
        // blocks until all of it has arrived.
        val start = Mirror.answerStart(ByteArray(7).also { input.readFully(it) })!!
        // The tests here see 0 when a phone is let in and 1 when it is turned away or the session
        // ends.
        return start.code to ByteArray(start.length).also { input.readFully(it) }.decodeToString()
    }

    /** [frames] of ffmpeg's test picture at 160x120, baseline H.264 in Annex-B as a phone sends it. */
    private fun video(frames: Int) = File(folder, "phone.h264").also {
        // Encodes testsrc at 10 frames a second in the baseline profile and writes raw H.264
        // as-is. Exit code 0 is asserted, so a missing or failing ffmpeg fails the test here.
        assertEquals(0, ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-frames:v", "$frames",
            "-c:v", "libx264", "-profile:v", "baseline", "-pix_fmt", "yuv420p", "-f", "h264", it.path).inheritIO().start().waitFor())
    }

    @Test
    fun `an unknown key is turned away with the reason`() {
        // Non-zero once the web remote has started.
        assertTrue(model.mirroring.port > 0)
        val (socket, code, text) = knock("not-a-paired-key")
        socket.close()
        // Turned away with code 1 and a reason, and no session is made.
        assertEquals(1, code)
        assertTrue(text.contains("isn't paired"), text)
        assertNull(model.mirroring.session)
    }

    @Test
    fun `a paired phone's H264 is drawn full screen until Back`() = runComposeUiTest {
        // Five frames, and the same decoded by ffmpeg.
        val video = video(5)
        // ffmpeg's own decode of the same file, four bytes per pixel in BGRA order, kept as the
        // reference.
        val raw = File(folder, "phone.bgra")
        assertEquals(0, ProcessBuilder("ffmpeg", "-v", "error", "-i", video.path, "-f", "rawvideo", "-pix_fmt", "bgra", raw.path)
            .inheritIO().start().waitFor())
        // parts splits the stream into NAL units. Types 7 and 8 (SPS and PPS in H.264) are joined
        // into the config; types 1 to 5 are picture slices.
        val units = Mirror.parts(video.readBytes())
        val settings = units.filter { Mirror.partType(it) in 7..8 }.reduce(ByteArray::plus)
        val frames = units.filter { Mirror.partType(it) in 1..5 }
        // One slice per frame from this source, so five.
        assertEquals(5, frames.size)

        // add returns the new key for the named phone.
        val key = store.phoneBook.add("Ada's phone")
        showTv(model)
        val (socket, code, _) = knock(key)
        assertEquals(0, code)
        val out = socket.outputStream
        // The config packet, with size and SPS/PPS, goes before any frame.
        out.write(Mirror.packet(Mirror.VIDEO_CONFIG, 0, 0, Mirror.videoConfig(160, 120, settings)))
        // Type 5 units (IDR slices) are flagged KEYFRAME; timestamps step by 100_000 per frame.
        frames.forEachIndexed { i, frame ->
            out.write(Mirror.packet(Mirror.VIDEO, if (Mirror.partType(frame) == 5) Mirror.KEYFRAME else 0, i * 100_000L, frame))
        }
        out.flush()
        // Waits for at least five decoded pictures and for the overlay naming the phone.
        until("the phone's fifth picture on the screen") {
            (model.mirroring.session?.picture?.count ?: 0) >= 5 && onAllNodesWithText("Ada's phone · Back stops mirroring").fetchSemanticsNodes().isNotEmpty()
        }

        // The last picture is ffmpeg's own last picture, near enough (the colour maths differ a little).
        val shown = model.mirroring.session!!.picture.latest!!
        assertEquals(160 to 120, shown.width to shown.height)
        // The last 160*120*4 = 76,800 bytes of the raw file are the fifth frame.
        val expected = raw.readBytes().takeLast(160 * 120 * 4)
        // Alpha bytes (every fourth) are skipped; a colour value counts as off when it differs by
        // more than 40.
        val off = shown.pixels.indices.filter { it % 4 != 3 }.count { abs((shown.pixels[it].toInt() and 0xff) - (expected[it].toInt() and 0xff)) > 40 }
        // The limit is 2% of the 57,600 colour values, so fewer than 1,152 may be off.
        assertTrue(off < 160 * 120 * 3 / 50, "$off colour values differ")

        // The screen shows it, fitted and centred: a point in the middle of a bar has the picture's colour there.
        val screen = onRoot().captureToImage().toPixelMap()
        // Fit scale: e.g. a 1600x900 screen gives min(10, 7.5) = 7.5, so the picture is 1200 wide
        // with 200 on each side.
        val scale = minOf(screen.width / 160f, screen.height / 120f)
        // x is the left margin plus the middle of column 90 scaled: with the numbers above, 200 +
        // 678.75 = 878. y is the screen's middle, row 60 of the picture.
        val seen = screen[((screen.width - 160 * scale) / 2 + 90.5f * scale).toInt(), screen.height / 2]
        // Byte index of the pixel at row 60, column 90; in BGRA order, +2 is red and +0 is blue.
        val at = (60 * 160 + 90) * 4
        // Screen colours are floats from 0 to 1, scaled to 0–255 before comparing within 20.
        assertTrue(abs(seen.red * 255 - (shown.pixels[at + 2].toInt() and 0xff)) < 20 &&
            abs(seen.blue * 255 - (shown.pixels[at].toInt() and 0xff)) < 20, "seen $seen")

        // Turned a quarter, the picture stands upright: the sides of the screen go black.
        out.write(Mirror.packet(Mirror.ROTATE, 0, 0, byteArrayOf(1)))
        out.flush()
        // turns counts quarter turns; one ROTATE packet with byte 1 gives 1.
        until("the picture to turn") { model.mirroring.session!!.picture.turns == 1 }
        val turned = onRoot().captureToImage().toPixelMap()
        // Five pixels in from the right edge on the middle row is black, while the centre still
        // shows the picture.
        assertEquals(androidx.compose.ui.graphics.Color.Black, turned[turned.width - 5, turned.height / 2])
        assertTrue(turned[turned.width / 2, turned.height / 2] != androidx.compose.ui.graphics.Color.Black)

        // Back ends it, and the phone is told.
        onNodeWithText("Live TV").requestFocus()
        // Escape acts as Back; focusing a node first gives the key input a target.
        onNodeWithText("Live TV").performKeyInput { pressKey(Key.Escape) }
        until("the mirror to close") { model.mirroring.session == null }
        // After the close the phone receives one more answer, with code 1.
        assertEquals(1, answer(socket).first)
        socket.close()
    }

    @Test
    fun `video that won't decode ends the session and the phone hears why`() {
        // The SPS/PPS come from a one-frame encode; only the config is reused.
        val settings = Mirror.parts(video(1).readBytes()).filter { Mirror.partType(it) in 7..8 }.reduce(ByteArray::plus)
        val (socket, code, _) = knock(store.phoneBook.add("Ada's phone"))
        assertEquals(0, code)
        socket.outputStream.write(Mirror.packet(Mirror.VIDEO_CONFIG, 0, 0, Mirror.videoConfig(160, 120, settings)))
        // Slices of an IDR picture that are only noise.
        val noise = byteArrayOf(0, 0, 0, 1, 0x65) + ByteArray(400) { (it * 37 + 11).toByte() }
        // Sent until the TV ends the session, as a phone stops on its answer; a write after that could break the pipe.
        var mine: MirrorSession? = null
        // Up to eight packets, 400 ms apart.
        repeat(8) {
            // Keeps the first session seen, so the check still works after the model drops it.
            mine = mine ?: model.mirroring.session
            // Writes only while that session is open.
            if (mine?.closed != true) { socket.outputStream.write(Mirror.packet(Mirror.VIDEO, Mirror.KEYFRAME, it * 100_000L, noise)); Thread.sleep(400) }
        }
        // A 10 s read timeout makes a missing answer fail the read instead of hanging.
        socket.soTimeout = 10_000
        val (said, why) = answer(socket)
        assertEquals(1, said)
        // The exact reason the phone is given.
        assertEquals("This PC couldn't decode the phone's video.", why)
        socket.close()
    }
}
