/*
 * Runs the Live TV hub on XtreamStandIn's model and covers several paths: live groups, channels
 * and their guide; a series' seasons and episodes with next-episode links; search, and a favourite
 * that survives a new Store on the same file; the age filter for a child's profile; and the
 * message for a server that does not answer. Each test either clicks through showTv or opens a hub
 * section with openHub, then polls for text.
 */
package controly

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The Live TV hub with the Xtream stand-in set as the IPTV server. */
@OptIn(ExperimentalTestApi::class)
class LiveTvHubTest {
    /**
     * Same substring poll as in HomeTest, safe to call while text is still missing.
     */
    private fun ComposeUiTest.seen(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun liveListsTheServersGroupsAndChannelsWithWhatIsOn() = runComposeUiTest {
        val model = XtreamStandIn.model()
        showTv(model)
        // Searched in the unmerged tree, where the tab's own text node is found.
        onNodeWithText("Live TV", useUnmergedTree = true).performClick()
        until("the hub") { seen("Watch later") }
        // The hub's entry has leading spaces before its name, which tells it apart from the tab.
        onNodeWithText("  Live TV", substring = true).performClick()
        until("the channels") { seen("Harbour Weather") }
        // The group names and a channel from another group are all present together.
        listOf("News", "Kids", "Sport", "Loopback News").forEach { onNodeWithText(it).assertExists() }
        // The guide's titles come base64-encoded and are shown decoded.
        // Each channel's guide comes on its own, so wait for this channel's.
        until("the news channel's now and next") {
            // Any one of these titles is enough; each is searched with the two spaces that precede
            // a guide title.
            listOf("Morning Headlines", "Business Today", "World Desk", "Local Roundup").any { seen("  $it") }
        }
        // Picking the Kids group narrows the list: its cartoon appears and the news channel goes.
        onNodeWithText("Kids").performClick()
        until("the kids' channel") { seen("Cartoon Corner") }
        assertTrue(!seen("Loopback News"))
    }

    @Test
    fun aSeriesOpensItsSeasonsAndEpisodes() = runComposeUiTest {
        val model = XtreamStandIn.model()
        showTv(model)
        // Opens the series section on the model directly.
        model.openHub(HubChoice.Series)
        until("the shows") { seen("Flatmates") }
        onNodeWithText("Flatmates").performClick()
        // Episode lines read E, number, two spaces, title; season 1's episodes show before any
        // season is chosen.
        until("the episodes") { seen("E1  The Lease") }
        onNodeWithText("E2  The Rota").assertExists()
        onNodeWithText("Season 2").performClick()
        until("season 2") { seen("E1  The Party") }
        onNodeWithText("E1  The Party").performClick()
        // Playback has started once watching is set.
        until("the player") { model.watching != null }
        // The episode knows the one after it: the last of the show has none.
        val playing = model.watching as Watching.Video
        // next builds the following episode on demand; from S2 E1 it gives S2 E2.
        assertEquals("Flatmates  S2 E2", playing.next?.invoke()?.title)
        // Calling next from S2 E2 gives null, so that is the show's last episode.
        assertEquals(null, playing.next?.invoke()?.next?.invoke())
    }

    @Test
    fun aSearchFindsAFilmAndAFavouriteStaysAfterARestart() {
        // Made outside both compositions so the restart below can reach the same folder.
        val model = XtreamStandIn.model()
        runComposeUiTest {
            showTv(model)
            model.openHub(HubChoice.Search)
            until("the search box") { seen("Channel, film or series") }
            // The search section has a single text field, as onNode requires.
            onNode(hasSetTextAction()).performTextInput("lighthouse")
            until("the film") { seen("The Quiet Lighthouse") }
            onNodeWithText("The Quiet Lighthouse").performClick()
            until("the film's information") { seen("A keeper and a storm") }
            onNodeWithText("☆ Add to favourites").performClick()
            until("the star") { seen("★ Favourite") }
        }
        // A new Store on the same file, as the program starts again.
        val again = AppModel(Store(File(model.store.folder, "config.json")))
        // The favourite is kept by name.
        assertEquals(listOf("The Quiet Lighthouse"), again.store.favourites.map { it.name })
        runComposeUiTest {
            showTv(again)
            again.openHub(HubChoice.Favourites)
            until("the favourite") { seen("The Quiet Lighthouse") }
        }
    }

    @Test
    fun aChildsProfileSeesOnlyFilmsRatedForItsAge() = runComposeUiTest {
        val model = XtreamStandIn.model()
        // maxAge 12, with only LiveTv among the tabs.
        val child = defaultAdult().copy(id = "c", name = "Ada", admin = false, owner = false, tabs = listOf("LiveTv"), maxAge = 12)
        // Only the child is saved and made active, so the hub runs under its age limit.
        model.store.saveProfiles(listOf(child))
        model.store.activeId = "c"
        showTv(model)
        model.openHub(HubChoice.Movies)
        // The provider's certificates are asked for, so the 12 appears once its rating is known.
        until("the films rated 12") { seen("Night Train to Nowhere") }
        // Left out of this profile's list once the rated films are in.
        assertTrue(!seen("The Quiet Lighthouse"))
        // The Family group still shows its U-rated film.
        onNodeWithText("Family").performClick()
        until("the U film") { seen("Paper Boats") }
    }

    @Test
    fun aServerThatDoesNotAnswerIsSaidOnTheHub() = runComposeUiTest {
        val model = XtreamStandIn.model()
        // Port 1 of this machine: nothing listens there.
        model.store.saveIptv(IptvConfig("127.0.0.1:1", "demo", "demo"))
        showTv(model)
        model.openHub(HubChoice.Live)
        // The failure is reported as text on the hub rather than as an empty list.
        until("the error") { seen("Couldn't reach the server") }
    }
}
