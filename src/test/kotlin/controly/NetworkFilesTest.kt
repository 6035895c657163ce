package controly

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * The Network page over another PC's shared folder: samba (stubs/samba) at 10.77.0.30 beside the
 * tests' namespace, found by the share search and signed in to through the mpr stand-in.
 */
@OptIn(ExperimentalTestApi::class)
class NetworkFilesTest {
    private val model = AppModel(Store(File(Files.createTempDirectory("controly").toFile(), "config.json"))).apply { store.setupDone = true }
    private val pc = WebPc(WebRemote(model), model, PcSide())
    private val share = File("\\\\10.77.0.30\\Films")
    private val sharer: Process

    init {
        val dir = Files.createTempDirectory("samba").toFile()
        File(dir, "Films").mkdirs()
        // waitFor makes sure the clip exists before samba is started over the folder; testsrc with
        // duration=5 and rate=25 gives 125 frames at 160x120.
        ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=duration=5:size=160x120:rate=25",
            "-pix_fmt", "yuv420p", File(dir, "Films/Clip.mp4").path).inheritIO().start().waitFor()
        sharer = ProcessBuilder("stubs/samba", dir.path).redirectErrorStream(true).redirectOutput(File(dir, "log")).start()
        val end = System.currentTimeMillis() + 20_000
        // Each try opens a TCP connection to port 445 with a 500 ms timeout. Failures are retried
        // every 200 ms until 20 s have gone by, and then the check fails and shows samba's log.
        while (runCatching { Socket().use { it.connect(InetSocketAddress("10.77.0.30", 445), 500) } }.isFailure) {
            check(System.currentTimeMillis() < end) { "samba didn't start: " + File(dir, "log").readText() }
            Thread.sleep(200)
        }
    }

    @AfterTest
    fun stop() {
        sharer.destroy()
        sharer.waitFor()
        share.delete()
    }

    private fun ComposeUiTest.seen(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aShareFoundBySearchIsSignedInToAndPlaysFromTheNetworkPage() = runComposeUiTest {
        // An empty body asks for a search. The samba host must come first in the computers array,
        // with its name and its one shared folder.
        val found = pc.route("/api/pc/discover", true, JSONObject())!!.getJSONArray("computers")
        val computer = found.getJSONObject(0)
        assertEquals(listOf("10.77.0.30", "MEDIA-PC", "[\"Films\"]"), listOf(computer.getString("host"), computer.getString("name"), computer.getJSONArray("folders").toString()))
        val wrong = JSONObject().put("host", "10.77.0.30").put("user", "tv").put("password", "wrong")
        // A wrong password must end in a WebError instead of a result. If nothing is thrown,
        // casting the null fails the test.
        val refused = runCatching { pc.route("/api/pc/discover", true, wrong) }.exceptionOrNull() as WebError
        assertEquals(409 to NetworkSignIn.explain(1326), refused.status to refused.message)
        val path = "\\\\10.77.0.30\\Films"
        pc.route("/api/pc/folders", true, JSONObject().put("path", path).put("user", "tv").put("password", "films"))
        // The secret is blanked before comparing, so only the name, path and user are checked.
        assertEquals(listOf(MediaFolder("Films", path, "tv")), model.store.folders.map { it.copy(secret = "") })

        val player = assertNotNull(Player.create(), "libvlc wasn't found through controly.vlc")
        try {
            showTv(model, player)
            model.open(Section.Files)
            until("the share's tile") { seen(path) }
            onNodeWithText("Films").performClick()
            until("the share's video") { seen("Clip.mp4") }
            onNodeWithText("Clip.mp4", substring = true).performClick()
            until("the video playing", 40) { player.playing }
            // The played url is the clip's path under the share, so playback reads through the
            // share itself.
            assertEquals(File(share, "Clip.mp4").absolutePath, (model.watching as Watching.Video).url)
        } finally {
            player.release()
        }
    }

    @Test
    fun savedSharesAreSignedInToAtTheStartAndAWrongPasswordIsReported() = runComposeUiTest {
        val path = "\\\\10.77.0.30\\Films"
        model.store.saveFolders(listOf(MediaFolder("Films", path, "tv", Secrets.lock("films"))))
        runBlocking { model.loadStartup() }
        // The clip only shows up as a file once the startup sign-in has reached the share.
        until("the sign-in at the start") { File(share, "Clip.mp4").isFile }

        // The saved password is replaced with a wrong one, so the tile's Sign in button must
        // report the refusal through model.notice.
        model.store.saveFolders(listOf(MediaFolder("Films", path, "tv", Secrets.lock("wrong"))))
        showTv(model)
        model.open(Section.Files)
        until("the share's tile") { seen(path) }
        onNodeWithText("Sign in").performClick()
        until("the refusal") { model.notice == NetworkSignIn.explain(1326) }
    }
}
