package controly

import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

/** Watching a channel from the stand-in through Debian's libvlc, found by the controly.vlc setting. */
@OptIn(ExperimentalTestApi::class)
class PlayerScreenTest {
    @Test
    fun aChannelPlaysWithItsPictureAndChannelUpMovesToTheNext() = runComposeUiTest {
        val player = assertNotNull(Player.create(), "libvlc wasn't found through controly.vlc")
        try {
            val model = XtreamStandIn.model()
            showTv(model, player)
            model.openHub(HubChoice.Live)
            until("the channels") { runCatching { onNodeWithText("Loopback News").assertExists() }.isSuccess }
            onNodeWithText("Loopback News").performClick()
            until("the picture", 40) { player.playing && coloured() }
            // The controls come up with the channel, with what is on.
            onNodeWithText("1  Loopback News").assertExists()
            onNodeWithText("▲ Next channel").performKeyInput { pressKey(Key.DirectionUp) }
            until("the next channel") { (model.watching as? Watching.Channel)?.channel?.name == "Harbour Weather" }
            until("the next channel's name") { runCatching { onNodeWithText("2  Harbour Weather").assertExists() }.isSuccess }
            // Back leaves the player and stops it.
            onNode(isFocused()).performKeyInput { pressKey(Key.Escape) }
            until("the list again") { model.watching == null }
            assertEquals(false, player.playing)
        } finally {
            player.release()
        }
    }

    /** True once the screen shows a strongly coloured pixel, as the test pictures have and black never has. */
    private fun androidx.compose.ui.test.ComposeUiTest.coloured(): Boolean {
        val pixels = onRoot().captureToImage().toPixelMap()
        for (y in 0 until pixels.height / 2 step 8) for (x in 0 until pixels.width step 8) {
            val c = pixels[x, y]
            if (maxOf(c.red, c.green, c.blue) - minOf(c.red, c.green, c.blue) > 0.5f) return true
        }
        return false
    }
}
