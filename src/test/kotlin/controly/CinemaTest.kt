package controly

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

/** The player's lights: cinema mode dims for a film and brings the light back, and the light button switches it. */
@OptIn(ExperimentalTestApi::class)
class CinemaTest {
    @Test
    fun aFilmDimsTheCinemaLightTheLightButtonSwitchesItAndStoppingBringsItBack() = runComposeUiTest {
        val player = assertNotNull(Player.create(), "libvlc wasn't found through controly.vlc")
        try {
            val lamp = HomeStandIns.klapLight
            Tapo.set(lamp, "me@home.lan", "lights", true, 70)
            val model = XtreamStandIn.model()
            model.store.saveTapo(TapoConfig("me@home.lan", "lights", listOf(TapoDevice("t1", "Lamp", lamp))))
            model.store.cinema = CinemaChoice(setOf("tapo:t1"), level = 5, minutes = 1)
            showTv(model, player)
            model.watching = model.filmVideo("1001", "The Quiet Lighthouse", "mp4", "")
            until("the lamp dimmed", 60) { Tapo.state(lamp, "me@home.lan", "lights").brightness == 5 }
            // The light button shows the lamp on, and switches it off.
            until("the light button") { onAllNodesWithText("💡 Light").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("💡 Light").performClick()
            until("the lamp off") { !Tapo.state(lamp, "me@home.lan", "lights").on }
            until("the button showing it") { onAllNodesWithText("⚫ Light").fetchSemanticsNodes().isNotEmpty() }
            // By its action: the buttons' row scrolls sideways, so Stop may lie past the window's edge.
            onNodeWithText("■ Stop").performSemanticsAction(SemanticsActions.OnClick)
            until("the lamp back") { Tapo.state(lamp, "me@home.lan", "lights").brightness == 70 }
            assertEquals(null, model.watching)
        } finally {
            player.release()
        }
    }
}
