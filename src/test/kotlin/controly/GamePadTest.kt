package controly

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The game pad, read through the pad stand-in (stubs/pad.c, whose file the test writes). */
@OptIn(ExperimentalTestApi::class)
class GamePadTest {
    private val pad = File(System.getProperty("jna.library.path"), "pad")
    private val model = AppModel(Store(File(Files.createTempDirectory("controly").toFile(), "config.json"))).apply { store.setupDone = true }

    @AfterTest
    fun unplug() { pad.delete() }

    @Test
    fun aHeldDownButtonMovesTheHighlightRowByRow() = runComposeUiTest {
        showTv(model)
        model.open(Section.Games)
        model.games.view = GamesView.Settings
        fun highlighted() = onAllNodes(isFocused()).fetchSemanticsNodes().flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.map { it.text }
        until("the first row highlighted") { "Games folder" in highlighted() }
        val presses = ConcurrentLinkedQueue<PadAction>()
        val watch = watchControllers(model, { true }) { presses += it }
        try {
            // The pad's d-pad down, held for a second: one press, then the repeats of the hold.
            pad.writeText("xbox 0x0002 0 0")
            until("the pad") { model.pad.connected != null }
            val end = System.currentTimeMillis() + 1000
            var moved = 0
            while (System.currentTimeMillis() < end) {
                // The window turns the pad's Down into the Down key (mainWindowContent's padKeys).
                while (presses.poll()?.also { assertEquals(PadAction.Down, it) } != null) {
                    onRoot().performKeyInput { pressKey(Key.DirectionDown) }
                    moved++
                }
                Thread.sleep(20)
            }
            pad.writeText("xbox 0 0 0")
            assertTrue(moved >= 3, "$moved presses")
            // Three rows down at least, past the games folder's two rows and RetroArch's.
            until("the highlight to move down") { highlighted().isNotEmpty() && listOf("Games folder", "Open the games folder on the PC", "RetroArch").none { it in highlighted() } }
            assertEquals("Xbox-style controller", model.pad.connected)
        } finally {
            watch.interrupt()
        }
    }
}
