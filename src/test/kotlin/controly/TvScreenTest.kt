/*
 * Runs the whole TV screen from showTv on a fresh model and steers it with keys and clicks,
 * checking the model's section, popups, active profile and casting state. After every action,
 * settle moves the test clock one frame and waits for idle, so the model and the semantics tree
 * catch up before anything is asserted. choose focuses a node by text and presses Enter. The cast
 * test serves a small PNG from a LoopbackServer and shows it as a picture.
 */
package controly

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The TV behind the licence wall, steered by keys as the window steers it. */
@OptIn(ExperimentalTestApi::class)
class TvScreenTest {
    /**
     * Each test builds its own store in a new temporary folder with setup marked done, so tests
     * share no saved state.
     */
    private fun model(): AppModel {
        val folder = Files.createTempDirectory("controly").toFile()
        val store = Store(File(folder, "config.json"))
        store.setupDone = true
        return AppModel(store)
    }

    private fun androidx.compose.ui.test.ComposeUiTest.settle() {
        mainClock.advanceTimeByFrame()
        waitForIdle()
    }

    private fun androidx.compose.ui.test.ComposeUiTest.choose(text: String) {
        onNodeWithText(text).requestFocus()
        onNodeWithText(text).performKeyInput { pressKey(Key.Enter) }
        settle()
    }

    /**
     * Maps a digit to its key by index; c - '0' runs 0 to 9 only for '0'..'9', and any other
     * character throws out of range.
     */
    private fun digit(c: Char) = listOf(Key.Zero, Key.One, Key.Two, Key.Three, Key.Four, Key.Five, Key.Six, Key.Seven, Key.Eight, Key.Nine)[c - '0']

    @Test
    fun aTabOpensItsSectionAndBackReturnsHome() = runComposeUiTest {
        val model = model()
        showTv(model)
        choose("Radio")
        assertEquals(Section.Radio, model.section)
        // The page of a section shows under the bar.
        onAllNodesWithText("Radio").fetchSemanticsNodes().let { assertEquals(2, it.size) }
        // Escape, sent through the Live TV node, takes the model back to Home.
        onNodeWithText("Live TV").performKeyInput { pressKey(Key.Escape) }
        settle()
        assertEquals(Section.Home, model.section)
    }

    @Test
    fun settingsOpenOnlyAfterTheRightPin() = runComposeUiTest {
        val model = model()
        // The PIN is set before showTv, so the gear button asks for it.
        model.store.setPin("1234")
        showTv(model)
        choose("⚙️")
        // Typed on the keyboard, the PIN goes to the pad however the highlight stands.
        onNodeWithText("Del").performKeyInput { "0000".forEach { pressKey(digit(it)) } }
        settle()
        onNodeWithText("Wrong PIN.").assertExists()
        // A wrong PIN shows an error and leaves the section unchanged.
        assertEquals(Section.Home, model.section)
        "1234".forEach { onNodeWithText(it.toString()).performClick() }
        settle()
        // Clicking the four digits on the pad opens Settings with no popup left behind.
        assertEquals(Section.Settings, model.section)
        assertTrue(model.popups.isEmpty())
        onNodeWithText("Updates & backup", substring = true).assertExists()
    }

    @Test
    fun aMenuRunsTheChosenRowAndCancelOnlyCloses() = runComposeUiTest {
        val model = model()
        var chosen = 0
        showTv(model)
        // The top-level menu and model.menu are each used once; chosen counts how often Turn off
        // ran.
        menu(model, "Turn it off?", "Turn off" to { chosen++ })
        settle()
        onNodeWithText("Cancel").performClick()
        settle()
        assertTrue(model.popups.isEmpty())
        // Cancel closes the popup without running the row.
        assertEquals(0, chosen)
        model.menu("Turn it off?", "Turn off" to { chosen++ })
        settle()
        onNodeWithText("Turn off").performClick()
        settle()
        assertEquals(1, chosen)
        assertTrue(model.popups.isEmpty())
    }

    @Test
    fun aProfileWithAPinOpensAfterItsPinAndGreets() = runComposeUiTest {
        val model = model()
        // A child profile whose PIN is hashed by makeProfilePin from the plain digits, with Radio
        // as its only tab.
        val kid = defaultAdult().copy(id = "k", name = "Ada", admin = false, owner = false, pinHash = makeProfilePin("4321"), tabs = listOf("Radio"))
        model.store.saveProfiles(listOf(kid))
        showTv(model)
        onNodeWithText("Who is watching?").assertExists()
        // The profile button's text is the avatar text, two spaces, then the name.
        onNodeWithText(kid.avatarText + "  Ada").performClick()
        settle()
        "4321".forEach { onNodeWithText(it.toString()).performClick() }
        settle()
        // After the right PIN the profile is active and the welcome names it.
        assertEquals("k", model.store.active?.id)
        assertEquals("Ada", model.welcome?.profile?.name)
        // A child sees only the tabs given to it.
        onNodeWithText("Radio").assertExists()
        onNodeWithText("Live TV").assertDoesNotExist()
    }

    @Test
    fun aPictureCastToTheTvCoversTheScreenUntilBack() = runComposeUiTest {
        // A 4 by 4 PNG built in memory; the server returns it for every path.
        val png = java.io.ByteArrayOutputStream().also {
            javax.imageio.ImageIO.write(java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it)
        }.toByteArray()
        LoopbackServer { 200 to png }.use { server ->
            val model = model()
            showTv(model)
            // isImage sends the cast to the picture view, found below by its content description.
            showCast(model, CastRequest(server.url("/holiday.png"), "Holiday", isImage = true))
            // until keeps advancing frames because the picture is fetched over loopback.
            until("the picture") { onAllNodesWithContentDescription("Holiday").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Live TV").requestFocus()
            onNodeWithText("Live TV").performKeyInput { pressKey(Key.Escape) }
            settle()
            assertEquals(null, model.casting.picture)
            // Back clears model.casting.picture and removes the picture from the tree.
            onNodeWithContentDescription("Holiday").assertDoesNotExist()
        }
    }
}
