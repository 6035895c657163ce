package controly

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.json.JSONObject

/** Settings › Windows and the web page's Windows controls, over the Windows stand-ins (stubs/windows.c, stubs/bin/powercfg). */
@OptIn(ExperimentalTestApi::class)
class WindowsSettingsTest {
    private val model = AppModel(Store(File(Files.createTempDirectory("controly").toFile(), "config.json"))).apply { store.setupDone = true }
    private val standIns = File(System.getenv("STAND_INS")).apply { mkdirs() }

    private fun WebPc.windows() = route("/api/pc/windows", false, JSONObject())!!
    private fun WebPc.change(body: JSONObject) = route("/api/pc/windows", true, body)!!

    @Test
    fun startWithWindowsTurnedOnIsReadBackOn() = runComposeUiTest {
        System.setProperty("jpackage.app-path", File(standIns, "Controly TV.exe").path)
        try {
            ThisStartup.setRunCommand(null)
            showTv(model)
            model.open(Section.Settings)
            until("Settings") { onAllNodesWithText("🖥  Windows").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("🖥  Windows").performSemanticsAction(SemanticsActions.OnClick)
            until("the switch, off") { onAllNodesWithText("Off").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Start Controly TV when Windows starts").performSemanticsAction(SemanticsActions.OnClick)
            until("the switch read back on") { onAllNodesWithText("On").fetchSemanticsNodes().isNotEmpty() }
            assertTrue(ThisStartup.startsWithWindows)
        } finally {
            ThisStartup.setRunCommand(null)
            System.clearProperty("jpackage.app-path")
        }
    }

    @Test
    fun theScreenSaverSleepAndVolumeReachWindows() {
        val pc = WebPc(WebRemote(model), model, PcSide())
        val keys = File(standIns, "keys.txt").apply { delete() }
        pc.change(JSONObject().put("saver", false))
        assertEquals(false, pc.windows().get("saver"))
        pc.change(JSONObject().put("power", "Sleep").put("pluggedIn", true).put("minutes", 45))
        val sleep = pc.windows().getJSONArray("power").getJSONObject(1)
        assertEquals(45, sleep.getInt("pluggedIn"))
        // Only the times the page offers are taken.
        val refused = runCatching { pc.change(JSONObject().put("power", "Sleep").put("minutes", 7)) }.exceptionOrNull()
        assertEquals("No such time.", refused?.message)
        pc.change(JSONObject().put("sound", "Louder"))
        pc.change(JSONObject().put("sound", "Mute"))
        assertEquals(listOf("volume up", "mute"), keys.readLines())
        pc.change(JSONObject().put("saver", true))
    }

    @Test
    fun aTriedScreenModeGoesBackUnlessKept() {
        val pc = WebPc(WebRemote(model), model, PcSide(revertAfter = 400))
        WindowsControl.keepMode(ScreenMode(1920, 1080, 60))
        assertEquals(listOf("1920 × 1080, 60 Hz", "1920 × 1080, 50 Hz", "1280 × 720, 60 Hz", "1024 × 768, 60 Hz"),
            pc.windows().getJSONArray("modes").map { it as String })
        assertEquals(0, pc.change(JSONObject().put("resolution", "1280 × 720, 60 Hz")).getInt("seconds"))
        assertEquals("1280 × 720, 60 Hz", pc.windows().getString("mode"))
        Thread.sleep(1000)
        assertEquals("1920 × 1080, 60 Hz", pc.windows().getString("mode"))
        pc.change(JSONObject().put("resolution", "1024 × 768, 60 Hz"))
        assertEquals("Resolution kept.", pc.change(JSONObject().put("keep", true)).getString("message"))
        Thread.sleep(1000)
        assertEquals("1024 × 768, 60 Hz", pc.windows().getString("mode"))
        WindowsControl.keepMode(ScreenMode(1920, 1080, 60))
    }
}
