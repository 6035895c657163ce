/*
 * Exercises Settings › Windows on the TV and the web page's Windows routes on a model with a fresh
 * store. What reached Windows is read back from files in the STAND_INS folder: windows.txt,
 * keys.txt and awake.txt. UI tests open the page with openWindowsSettings and wait with until or
 * rowShows, since values appear only as frames pass. Other tests poll with waitFor in real time.
 * Tests that open a window take its process id from windows.txt, destroy that process, and expect
 * model.comeBack to run. Each test restores what it changes: the run command, the screen saver and
 * the kept mode.
 */
package controly

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.runComposeUiTest
import java.awt.Component
import java.awt.Container
import java.awt.Robot
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import javax.swing.SwingUtilities
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest
import org.json.JSONObject

/** Settings › Windows and the web page's Windows controls, over the Windows stand-ins (stubs/windows.c, stubs/bin/powercfg). */
@OptIn(ExperimentalTestApi::class)
class WindowsSettingsTest {
    /**
     * Setup is marked done right after the model is built on the new store.
     */
    private val model = AppModel(Store(File(Files.createTempDirectory("controly").toFile(), "config.json"))).apply { store.setupDone = true }
    /**
     * STAND_INS must be set, or File throws on the null path; mkdirs makes the folder if missing.
     */
    private val standIns = File(System.getenv("STAND_INS")).apply { mkdirs() }

    /**
     * Both helpers call one route, false for reading and true for changes; a null reply fails the
     * test through !!.
     */
    private fun WebPc.windows() = route("/api/pc/windows", false, JSONObject())!!
    private fun WebPc.change(body: JSONObject) = route("/api/pc/windows", true, body)!!

    /**
     * Shows the TV, opens Settings, clicks the Windows entry, then waits for its Autologon row.
     */
    private fun ComposeUiTest.openWindowsSettings() {
        showTv(model)
        model.open(Section.Settings)
        until("Settings") { onAllNodesWithText("🖥  Windows").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("🖥  Windows").performSemanticsAction(SemanticsActions.OnClick)
        until("Settings › Windows") { onAllNodesWithText("Set up with Microsoft Autologon").fetchSemanticsNodes().isNotEmpty() }
    }

    /** Waits until the row called [title] shows [value]. */
    private fun ComposeUiTest.rowShows(title: String, value: String) =
        until("$title: $value") { onAllNodes(hasText(title) and hasText(value)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun startWithWindowsTurnedOnIsReadBackOn() = runComposeUiTest {
        // Set before anything reads it and cleared in finally.
        System.setProperty("jpackage.app-path", File(standIns, "Controly TV.exe").path)
        try {
            // Clears the run command so the row starts at Off, and again in finally.
            ThisStartup.setRunCommand(null)
            openWindowsSettings()
            rowShows("Start Controly TV when Windows starts", "Off")
            onNodeWithText("Start Controly TV when Windows starts").performSemanticsAction(SemanticsActions.OnClick)
            rowShows("Start Controly TV when Windows starts", "On")
            // The change is read back through ThisStartup as well as the row.
            assertTrue(ThisStartup.startsWithWindows)
        } finally {
            ThisStartup.setRunCommand(null)
            System.clearProperty("jpackage.app-path")
        }
    }

    @Test
    fun autologonIsFetchedFromMicrosoftCheckedAndOpenedOutside() = runComposeUiTest {
        NamedStandIns.folder
        // Removing the Autologon folder under LOCALAPPDATA makes the page ask to download it.
        File(System.getenv("LOCALAPPDATA"), "Controly TV/Components/Autologon").deleteRecursively()
        var backs = 0
        openWindowsSettings()
        // stepAside does nothing and comeBack counts calls, so the test sees the TV return.
        model.stepAside = {}
        model.comeBack = { backs++ }
        onNodeWithText("Set up with Microsoft Autologon").performSemanticsAction(SemanticsActions.OnClick)
        until("the question") { onAllNodesWithText("Download it from Microsoft").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Download it from Microsoft").performSemanticsAction(SemanticsActions.OnClick)
        until("Autologon to open", 30) { model.notice.orEmpty().startsWith("Autologon is open.") }
        // Lines are tab separated, the second field a process id and the last the window title;
        // the newest Autologon line is used.
        val window = File(standIns, "windows.txt").readLines().last { it.endsWith("\tAutologon") }.split("\t")[1].toLong()
        Thread.sleep(1500)
        ProcessHandle.of(window).ifPresent { it.destroy() }
        // Destroying that process must bring the TV back, seen as one comeBack call.
        until("the TV to come back") { backs == 1 }
    }

    @Test
    fun theScreenSaverSleepAndVolumeKeysReachWindows() = runComposeUiTest {
        // keys.txt is removed so only this test's keys are read.
        val keys = File(standIns, "keys.txt").apply { delete() }
        // Screen saver on and sleep at 45 minutes before opening, so the rows start at On and 45
        // min.
        ThisPc.setScreensaver(true)
        ThisPc.setPower(PowerSetting.Sleep, true, 45)
        openWindowsSettings()
        rowShows("Windows' screen saver", "On")
        onNodeWithText("Windows' screen saver").performSemanticsAction(SemanticsActions.OnClick)
        rowShows("Windows' screen saver", "Off")
        rowShows("Put the PC to sleep, plugged in", "45 min")
        onNodeWithText("Put the PC to sleep, plugged in").performSemanticsAction(SemanticsActions.OnClick)
        // One click on the sleep row moves 45 min to 60 min.
        rowShows("Put the PC to sleep, plugged in", "60 min")
        onNodeWithText("Louder").performSemanticsAction(SemanticsActions.OnClick)
        onNodeWithText("Mute").performSemanticsAction(SemanticsActions.OnClick)
        // Louder and Mute arrive as volume up and mute, one per line, in click order.
        assertEquals(listOf("volume up", "mute"), keys.readLines())
        // The screen saver is turned back on after the test turned it off.
        ThisPc.setScreensaver(true)
    }

    @Test
    fun aTriedScreenModeGoesBackUnlessKept() {
        // With revertAfter at 400, each one-second sleep below outlasts the revert time.
        val pc = WebPc(WebRemote(model), model, PcSide(revertAfter = 400))
        // The starting mode is 1920 × 1080 at 60 Hz.
        WindowsControl.keepMode(ScreenMode(1920, 1080, 60))
        // Only the times the page offers are taken.
        val refused = runCatching { pc.change(JSONObject().put("power", "Sleep").put("minutes", 7)) }.exceptionOrNull()
        // Seven minutes isn't among the page's times, so route throws with this message.
        assertEquals("No such time.", refused?.message)
        assertEquals(listOf("1920 × 1080, 60 Hz", "1920 × 1080, 50 Hz", "1280 × 720, 60 Hz", "1024 × 768, 60 Hz"),
            pc.windows().getJSONArray("modes").map { it as String })
        assertEquals(0, pc.change(JSONObject().put("resolution", "1280 × 720, 60 Hz")).getInt("seconds"))
        assertEquals("1280 × 720, 60 Hz", pc.windows().getString("mode"))
        Thread.sleep(1000)
        // Left unkept, the tried mode has gone back.
        assertEquals("1920 × 1080, 60 Hz", pc.windows().getString("mode"))
        pc.change(JSONObject().put("resolution", "1024 × 768, 60 Hz"))
        // keep makes the tried mode stay past the revert time.
        assertEquals("Resolution kept.", pc.change(JSONObject().put("keep", true)).getString("message"))
        Thread.sleep(1000)
        assertEquals("1024 × 768, 60 Hz", pc.windows().getString("mode"))
        // Puts the starting mode back for later tests.
        WindowsControl.keepMode(ScreenMode(1920, 1080, 60))
    }

    @Test
    fun aRecordingBookedMinutesAheadKeepsThePcAwake() = runTest {
        val awake = File(standIns, "awake.txt").apply { delete() }
        val now = System.currentTimeMillis() / 1000
        // One recording from 300 to 900 seconds ahead, in epoch seconds.
        model.store.saveScheduled(listOf(Scheduled("1", "c1", "News", "The news", now + 300, now + 900)))
        val clocks = launch { runTimers(model) }
        val said = { text: String -> waitFor(text) { awake.isFile && awake.readText() == text } }
        // Just over a minute of timer time lets a tick see the booking and write awake.
        advanceTimeBy(61_000)
        said("awake\n")
        // With the booking gone, the next minute's tick writes may sleep.
        model.store.saveScheduled(emptyList())
        advanceTimeBy(60_000)
        said("may sleep\n")
        // runTest waits for its child coroutines, so the timer job is cancelled to let it finish.
        clocks.cancel()
    }

    @Test
    fun retroArchIsInstalledInAWindowOfItsOwnAndTheTvComesBackWhenItCloses() {
        NamedStandIns.folder
        // Removed first and again in finally, so the install is seen from scratch.
        val installed = File(System.getenv("ProgramFiles"), "RetroArch").apply { deleteRecursively() }
        var backs = 0
        model.stepAside = {}
        model.comeBack = { backs++ }
        val pages = WebSettings(WebRemote(model), model)
        try {
            // The install answers at once while the setup runs in its own window.
            val said = pages.route("/api/pc/programs", true, JSONObject().put("install", "retroarch"))!!
            assertTrue(said.getString("message").startsWith("A window is installing RetroArch."))
            val windows = File(standIns, "windows.txt")
            // Waits until the setup has put an executable retroarch.exe in place.
            waitFor("RetroArch's setup") { File(installed, "retroarch.exe").canExecute() }
            val programs = pages.route("/api/pc/programs", false, JSONObject())!!.getJSONArray("programs")
            // RetroArch is the second entry in the programs list and now shows as installed.
            assertTrue(programs.getJSONObject(1).getBoolean("installed"))
            val window = windows.readLines().last { it.endsWith("\tInstalling RetroArch") }.split("\t")[1].toLong()
            Thread.sleep(1500)
            ProcessHandle.of(window).ifPresent { it.destroy() }
            waitFor("the TV to come back") { backs == 1 }
        } finally {
            installed.deleteRecursively()
        }
    }

    /**
     * Polls every 100 ms in real time and fails after 30 seconds, naming what was awaited.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Waited in vain for $what" }
            Thread.sleep(100)
        }
    }

    @Test
    fun theStillPointerIsHiddenAndShowsAgainWhenMoved() {
        lateinit var window: ComposeWindow
        // The window is built and shown on the Swing thread.
        SwingUtilities.invokeAndWait {
            window = ComposeWindow().apply {
                setSize(400, 300)
                setContent { Box(Modifier.fillMaxSize().hidePointerWhenStill(after = 500)) }
                isVisible = true
            }
        }
        // Collects the component and every nested child, since the cursor may sit on any inner
        // component.
        fun all(c: Component): List<Component> = listOf(c) + (c as? Container)?.components.orEmpty().flatMap { all(it) }
        // Hidden means some component's cursor is named none.
        val hidden = { all(window).any { it.cursor?.name == "none" } }
        try {
            val robot = Robot()
            waitFor("the window") { window.isShowing }
            val at = window.locationOnScreen
            // Two moves inside the window, then stillness until the pointer hides.
            robot.mouseMove(at.x + 200, at.y + 150)
            robot.mouseMove(at.x + 210, at.y + 160)
            waitFor("the pointer to hide") { hidden() }
            // A move elsewhere in the window must show the pointer again.
            robot.mouseMove(at.x + 100, at.y + 100)
            waitFor("the pointer to show") { !hidden() }
        } finally {
            // The window is disposed on the Swing thread even when the test fails.
            SwingUtilities.invokeAndWait { window.dispose() }
        }
    }
}
