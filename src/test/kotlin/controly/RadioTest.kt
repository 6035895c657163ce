/*
 * Finds a station by name on the Radio page, shown on its own, and plays it through a real libvlc
 * player. It then keeps the station as a favourite and stops it.
 */
package controly

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

/** The Radio page against the radio directory stand-in, playing through Debian's libvlc. */
@OptIn(ExperimentalTestApi::class)
class RadioTest {
    @Test
    fun aStationFoundByNamePlaysAndIsKeptAsAFavourite() = runComposeUiTest {
        NamedStandIns.folder
        val player = assertNotNull(Player.create(), "libvlc wasn't found through controly.vlc")
        try {
            val model = AppModel(Store(File(Files.createTempDirectory("controly").toFile(), "config.json")))
            setContent { Column { SectionPage(Section.Radio, model, WebRemote(model), player) } }
            onNodeWithText("No favourites yet", substring = true).assertExists()
            onNodeWithText("🔎 Search").performClick()
            onNode(hasSetTextAction()).performTextInput("jazz loop")
            onNodeWithText("Search").performClick()
            // Search results get up to 20 s and playing gets up to 30 s. Playing counts once the
            // player holds Jazz Loop and radioStatus is empty.
            waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Jazz Loop", substring = true).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Jazz Loop", substring = true).performClick()
            waitUntil(timeoutMillis = 30_000) { player.station?.name == "Jazz Loop" && player.radioStatus.isEmpty() }
            onNodeWithText("Stop").assertExists()
            // The star keeps the playing station in the store's favourites.
            onNodeWithText("☆").performClick()
            assertEquals(listOf("Jazz Loop"), model.store.radioFavourites.map { it.name })
            // Stop clears the player's station.
            onNodeWithText("Stop").performClick()
            assertEquals(null, player.station)
        } finally {
            // The player is released even when an assertion fails.
            player.release()
        }
    }
}
