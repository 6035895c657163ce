/*
 * Acts as a UPnP AV controller against the TV. It finds the receiver by an SSDP search, reads its
 * description for the AVTransport control URL, and then sends SOAP actions. Media made by ffmpeg
 * are served from a LoopbackServer. The test follows the player through play, pause, replacement
 * and stop, then checks that a file: address is refused and that a picture is shown. Finally it
 * switches the receiver off in Settings and checks that no search is answered.
 */
package controly

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/**
 * Casting to the TV from a UPnP AV controller of the test's own. Its SSDP search goes to
 * 239.255.255.250 inside the tests' network namespace (stubs/netns/bin/java), and the media come
 * from a loopback server.
 */
@OptIn(ExperimentalTestApi::class)
class CastingTest {
    private val http = HttpClient.newHttpClient()
    /**
     * The AVTransport service type, used in SOAP envelopes and headers and to find the control
     * URL.
     */
    private val avt = "urn:schemas-upnp-org:service:AVTransport:1"

    @Test
    fun aControllerFindsTheTvPlaysAVideoThenShowsAPictureAndABadAddressIsRefused() = runComposeUiTest {
        val player = assertNotNull(Player.create(), "libvlc wasn't found through controly.vlc")
        val media = Files.createTempDirectory("cast").toFile()
        // A 20-second test pattern; +faststart puts the index first so playback over HTTP can
        // begin at once.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x180:rate=10", "-t", "20", "-c:v", "mpeg4", "-movflags", "+faststart", File(media, "clip.mp4").path)
        // A single-frame, single-colour PNG for the picture cast.
        ffmpeg("-f", "lavfi", "-i", "color=c=0x2080e0:size=320x180", "-frames:v", "1", File(media, "sea.png").path)
        val model = AppModel(Store(File(Files.createTempDirectory("controly").toFile(), "config.json"))).apply { store.setupDone = true }
        // Turned on before showTv so that the receiver starts with the screen.
        model.store.savePrefs(model.store.prefs.copy(castReceiver = true))
        try {
            // Serves files from the media folder by request path and answers 404 for anything
            // else.
            LoopbackServer { File(media, it.path).takeIf(File::isFile)?.let { f -> 200 to f.readBytes() } ?: (404 to "") }.use { server ->
                showTv(model, player)
                until("the receiver") { model.casting.on }
                // The LOCATION of the search answer is the device description URL.
                val location = URI(assertNotNull(search(), "No MediaRenderer answered the search"))
                val description = get(location)
                assertTrue("<friendlyName>${model.casting.name}</friendlyName>" in description)
                // The lazy match takes the first controlURL after the AVTransport serviceType,
                // which is then resolved against the description's address.
                val control = location.resolve(Regex("$avt</serviceType>.*?<controlURL>(.*?)</controlURL>").find(description)!!.groupValues[1])

                val clip = server.url("/clip.mp4")
                assertEquals(200, soap(control, "SetAVTransportURI", "<CurrentURI>$clip</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>").first)
                soap(control, "Play", "<Speed>1</Speed>")
                // The receiver must have opened the clip as a cast and started it playing.
                until("the clip in the player", 40) { model.watching?.isCast() == true && player.playing }
                // Playback has started once the reported position has moved past 0:00:00, the
                // track is the clip, and the transport state is PLAYING.
                until("the controller to see it play on") {
                    val info = soap(control, "GetPositionInfo").second
                    "<TrackURI>$clip</TrackURI>" in info && "<RelTime>0:00:00</RelTime>" !in info &&
                        "PLAYING" in soap(control, "GetTransportInfo").second
                }
                soap(control, "Pause")
                until("paused") { "PAUSED_PLAYBACK" in soap(control, "GetTransportInfo").second }
                // Another address while one plays takes its place.
                val next = "$clip?next"
                soap(control, "SetAVTransportURI", "<CurrentURI>$next</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>")
                soap(control, "Play", "<Speed>1</Speed>")
                until("the next clip", 40) { (model.watching as? Watching.Video)?.url == next && player.playing }
                soap(control, "Stop")
                // Stop closes the player entirely.
                until("the player to close") { model.watching == null }
                // A cast keeps no place and isn't ticked off as watched.
                assertEquals(0L, model.store.resumePosition("cast:$next"))
                assertFalse(model.store.watched.any { it.startsWith("cast:") })

                // A file: address must be refused with a SOAP fault (status 500) carrying UPnP
                // error code 401.
                val (code, fault) = soap(control, "SetAVTransportURI", "<CurrentURI>file:///etc/passwd</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>")
                assertEquals(500, code)
                assertTrue("<UPnPError" in fault && "<errorCode>401</errorCode>" in fault)

                // A picture goes to model.casting.picture, not to the player, so watching stays
                // null.
                soap(control, "SetAVTransportURI", "<CurrentURI>${server.url("/sea.png")}</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>")
                soap(control, "Play", "<Speed>1</Speed>")
                until("the picture") { model.casting.picture != null && onAllNodesWithText("Cast from another device").fetchSemanticsNodes().isNotEmpty() }
                assertEquals(null, model.watching)
            }
            // Switched off in Settings › Casting, the receiver stops and no longer answers.
            model.open(Section.Settings)
            model.casting.picture = null
            until("Settings") { onAllNodesWithText("Casting", substring = true).fetchSemanticsNodes().isNotEmpty() }
            // Opens the Casting tab and then clicks Receive casts to switch the receiver off.
            onNodeWithText("Casting", substring = true).performSemanticsAction(SemanticsActions.OnClick)
            until("the Casting tab") { onAllNodesWithText("Receive casts").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Receive casts").performSemanticsAction(SemanticsActions.OnClick)
            until("the receiver to stop") { !model.casting.on }
            // After the receiver stops, the search waits its 3 seconds and gets no answer.
            assertEquals(null, search())
        } finally {
            // In finally, so the receiver and libvlc are shut down even when an assertion fails.
            model.casting.stop()
            player.release()
        }
    }

    /** An SSDP search for a MediaRenderer; the LOCATION of the first answer, or null. */
    private fun search(): String? = DatagramSocket().use { socket ->
        val group = InetAddress.getByName("239.255.255.250")
        // MX 1 asks renderers to answer within one second; ST limits answers to MediaRenderer
        // devices.
        val ask = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\n" +
            "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n"
        socket.send(DatagramPacket(ask.toByteArray(), ask.length, group, 1900))
        // receive waits up to 3 seconds, and a timeout yields null.
        socket.soTimeout = 3000
        val answer = DatagramPacket(ByteArray(2048), 2048)
        runCatching { socket.receive(answer) }.getOrNull() ?: return null
        // The LOCATION header is matched case-insensitively on any line of the answer.
        Regex("(?im)^LOCATION:\\s*(\\S+)").find(String(answer.data, 0, answer.length))?.groupValues?.get(1)
    }

    private fun get(address: URI): String = http.send(HttpRequest.newBuilder(address).build(), HttpResponse.BodyHandlers.ofString()).body()

    /** One AVTransport action: the status and the reply. */
    private fun soap(control: URI, action: String, args: String = ""): Pair<Int, String> {
        // InstanceID is always 0, followed by the action's own arguments.
        val body = """<?xml version="1.0"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"><s:Body><u:$action xmlns:u="$avt"><InstanceID>0</InstanceID>$args</u:$action></s:Body></s:Envelope>"""
        val reply = http.send(
            HttpRequest.newBuilder(control).header("Content-Type", "text/xml; charset=\"utf-8\"").header("SOAPACTION", "\"$avt#$action\"")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        // The status is returned rather than thrown, so fault replies with 500 can be inspected.
        return reply.statusCode() to reply.body()
    }

    private fun ffmpeg(vararg args: String) {
        // -y overwrites any existing output, and -v error keeps the output to errors, which check
        // shows if ffmpeg fails.
        val made = ProcessBuilder(listOf("ffmpeg", "-v", "error", "-y") + args).redirectErrorStream(true).start()
        check(made.waitFor() == 0) { made.inputStream.bufferedReader().readText() }
    }
}
