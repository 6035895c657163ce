package controly

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** Free TV, its settings, Plex, movie night and New, against the Free TV and Plex stand-in. */
@OptIn(ExperimentalTestApi::class)
class FreeTvTest {
    /**
     * Matches by substring, so a tile with an icon in front or a longer status line still counts.
     */
    private fun ComposeUiTest.seen(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun ComposeUiTest.settings(model: AppModel) =
        setContent { Column(Modifier.verticalScroll(rememberScrollState())) { SettingsTabContent(SettingsTab.FreeChannels, model, WebRemote(model)) } }

    /** Types into the box labelled [label] in the settings. */
    private fun ComposeUiTest.type(label: String, text: String) {
        // Taken before typing, so the count check below sees the boxes as laid out.
        val boxes = onAllNodes(hasSetTextAction()).fetchSemanticsNodes()
        val labels = listOf("Playlist name", "Playlist web address (.m3u)", "Or a playlist file on this PC", "Guide web address (XMLTV)", "Plex server address, e.g. http://192.168.1.20:32400")
        // The box is picked by its place in labels, so that list must follow the order of the text
        // fields on the tab; replacement clears any earlier text.
        onAllNodes(hasSetTextAction())[labels.indexOf(label)].performScrollTo().performTextReplacement(text)
        // If a field is added or removed on the tab, the index lookup above would hit the wrong
        // box; this check fails first.
        assertEquals(labels.size, boxes.size)
    }

    /**
     * Scrolls the button into view first, since the settings column can be taller than the test
     * window.
     */
    private fun ComposeUiTest.press(label: String) = onNode(hasText(label)).performScrollTo().performClick()

    @Test
    fun aPlaylistLinkAndAGuideShowTheChannelsByGroupWithNowAndNextAndOnePlays() {
        val model = FreeTvStandIn.model()
        runComposeUiTest {
            settings(model)
            type("Playlist name", "Loopback")
            type("Playlist web address (.m3u)", "${FreeTvStandIn.address}/my/playlist.m3u")
            press("Add from the address")
            until("the playlist") { seen("Added Loopback: 5 channels.") }
            type("Guide web address (XMLTV)", "${FreeTvStandIn.address}/my/guide.xml")
            press("Add the guide")
            until("the guide") { seen("Guide added.") }
        }
        // A second run on the same model: the saved playlist and guide must now show up on the TV.
        runComposeUiTest {
            showTv(model)
            model.openHub(HubChoice.Free)
            // 5 of 5 means every channel in the playlist matched a guide entry.
            until("the guide's summary") { seen("Guide listings found for 5 of 5 channels.") }
            onNodeWithText("News").performClick()
            until("the news channels") { seen("📺  Loopback One") }
            listOf("News", "Kids", "Music", "📺  Loopback One", "📺  Harbour News").forEach { onNodeWithText(it).assertExists() }
            // With the guide, each tile shows what airs now in place of its group.
            val now = model.freeTv.onNow(model.freeTv.loaded.values.single().first().key, System.currentTimeMillis() / 1000)
            // The programme now airing is worked out from the first loaded channel and the current
            // time in seconds, and its title must be on screen.
            assertTrue(seen(now!!.title))
            onNodeWithText("Kids").performClick()
            until("the kids' channel") { seen("Meadow Kids") }
            // Opening Kids replaced the News channels, so the News channel is gone.
            assertTrue(!seen("Loopback One"))
            onNodeWithText("📺  Meadow Kids").performClick()
            val playing = model.watching as Watching.Channel
            assertEquals("Meadow Kids", playing.channel.name)
            assertEquals("${FreeTvStandIn.address}/stream/3.ts", playing.channel.url)
        }
    }

    @Test
    fun aPlaylistFileWithABadLineIsReadAndAnEmptyOneIsRefused() = runComposeUiTest {
        val model = FreeTvStandIn.model()
        val folder = Files.createTempDirectory("lists").toFile()
        val good = File(folder, "home.m3u").apply {
            // Two channels, with a stray text line between them that must be skipped; the expected
            // count is 2.
            writeText("#EXTM3U\n#EXTINF:-1 group-title=\"Home\",Attic Cam\nhttp://127.0.0.1:9/a.ts\nthis line is not a channel\n#EXTINF:-1,Cellar Cam\nhttp://127.0.0.1:9/b.ts\n")
        }
        // Only the header, so adding it must fail and save nothing.
        val empty = File(folder, "empty.m3u").apply { writeText("#EXTM3U\n") }
        settings(model)
        type("Or a playlist file on this PC", empty.path)
        press("Add the file")
        until("the refusal") { seen("There were no channels in that playlist.") }
        assertTrue(model.store.freeTv.own.isEmpty())
        type("Or a playlist file on this PC", good.path)
        press("Add the file")
        until("the playlist") { seen("Added home: 2 channels.") }
        // The playlist takes its name from the file name without .m3u.
        assertEquals(listOf("home"), model.store.freeTv.own.map { it.name })
    }

    @Test
    fun plexLinksWithItsCodeListsALibraryAndPlaysAnEpisode() {
        val model = FreeTvStandIn.model()
        runComposeUiTest {
            settings(model)
            type("Plex server address, e.g. http://192.168.1.20:32400", FreeTvStandIn.address)
            press("Link with a code")
            // PlexLink.code fills once the code is issued; the test then acts as the person
            // entering it at plex.tv/link.
            until("the code") { PlexLink.code.isNotEmpty() }
            // The person enters the code at plex.tv/link.
            val link = java.net.URL("https://plex.tv/link?code=" + PlexLink.code).openConnection() as java.net.HttpURLConnection
            link.requestMethod = "POST"
            assertEquals(200, link.responseCode)
            until("the sign-in") { seen("Signed in to Plex.") }
            press("Save and test")
            until("the test") { seen("Connected. Libraries: Films, TV Shows") }
        }
        // A real libvlc player is needed because the test checks that playback time runs.
        val player = assertNotNull(Player.create(), "libvlc wasn't found through controly.vlc")
        try {
            runComposeUiTest {
                showTv(model, player)
                model.openHub(HubChoice.Plex)
                until("the libraries") { seen("TV Shows") }
                onNodeWithText("TV Shows").performClick()
                until("the shows") { seen("Allotment Years (2015)") }
                onNodeWithText("Allotment Years (2015)").performClick()
                until("the seasons") { seen("Season 1") }
                onNodeWithText("Season 1").performClick()
                until("the episodes") { seen("E2  First Frost") }
                onNodeWithText("E1  Digging In").performClick()
                val playing = model.watching as Watching.Video
                assertEquals("Allotment Years  S1 E1", playing.title)
                // The address carries the Plex token as a query parameter.
                assertTrue(playing.url.startsWith("${FreeTvStandIn.address}/library/parts/22/file.mp4?X-Plex-Token="))
                // next builds what plays after this episode, which must be E2.
                assertEquals("Allotment Years  S1 E2", playing.next?.invoke()?.title)
                // VLC plays it over http: its time runs and the player stays open.
                until("the episode's time running", 40) { player.position > 3_000 }
                // model.watching still holds the same episode, so playback neither ended nor
                // failed.
                assertEquals(playing, model.watching)
            }
        } finally {
            player.release()
        }
    }

    @Test
    fun aMovieNightOfTwoVotesPicksTheWinner() = runComposeUiTest {
        val model = XtreamStandIn.model()
        showTv(model)
        model.openHub(HubChoice.MovieNight)
        until("the films") { model.library.items.keys.count { it.startsWith("Movies") } == 2 }
        onNodeWithText("Start movie night").performClick()
        until("the candidates") { seen("Paper Boats") }
        // Two clicks on one film are two votes for it, which the vote count then shows.
        onNodeWithText("Paper Boats").performClick()
        onNodeWithText("Paper Boats").performClick()
        until("the votes") { seen("\uD83D\uDC4D 2") }
        onNodeWithText("Pick the winner").performClick()
        until("the winner") { seen("Tonight: Paper Boats") }
        onNodeWithText("▶  Play").performClick()
        assertEquals("Paper Boats", (model.watching as Watching.Video).title)
    }

    @Test
    fun newListsTheShowsComingUp() {
        val model = FreeTvStandIn.model()
        runComposeUiTest {
            showTv(model)
            model.openHub(HubChoice.New)
            until("the schedule", 40) { seen("Coming up") }
            listOf("Harbour Lights", "Bramble Lane").forEach { onNodeWithText(it).assertExists() }
            onNodeWithText("Harbour Lights").performClick()
            // Choosing a coming show switches to Search with its title filled in as the search
            // text.
            assertEquals(HubChoice.Search, model.live.choice)
            assertEquals("Harbour Lights", model.live.search)
        }
    }
}
