package controly

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Home's weather, diary (a calendar link or iCloud) and news ticker against the stand-ins, with the place found by name. */
@OptIn(ExperimentalTestApi::class)
class HomeTest {
    private fun ComposeUiTest.seen(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aTownFoundInSettingsGivesHomeItsWeatherBesideTodaysEventsAndTheHeadlines() = runComposeUiTest {
        NamedStandIns.folder
        val store = Store(File(Files.createTempDirectory("controly").toFile(), "config.json"))
        store.setupDone = true
        val me = withCalendarUrl(defaultAdult(), "http://127.0.0.1/calendar.ics")
        store.saveProfiles(listOf(me))
        store.activeId = me.id
        store.savePrefs(store.prefs.copy(newsTicker = true, newsCountry = "GB"))
        val model = AppModel(store)
        setContent { Column { SettingsTabContent(SettingsTab.General, model, WebRemote(model)); HomeScreen(model) } }
        onNode(hasSetTextAction()).performTextInput("cardiff")
        onNodeWithText("Find it").performClick()
        waitUntil(timeoutMillis = 10_000) { seen("Wales") }
        onNodeWithText("Cardiff").performClick()
        assertEquals("Cardiff", store.prefs.weatherPlace)
        waitUntil(timeoutMillis = 30_000) { seen("° ") && seen("in Cardiff") }
        waitUntil(timeoutMillis = 30_000) { seen("Swimming lessons") && seen("Dentist") }
        waitUntil(timeoutMillis = 30_000) { seen("Town council meets (feeds.bbci.co.uk") }
    }

    @Test
    fun anICloudDiaryIsReadOverCalDavAndARefusedSignInIsSaid() {
        NamedStandIns.folder
        val me = defaultAdult().withICloud("me@icloud.example", "abcd-efgh-ijkl-mnop")
        assertEquals(listOf("Bin day", "Swimming lessons"), calendarFor(me, force = true).events.map { it.title })
        val refused = calendarFor(defaultAdult().withICloud("you@icloud.example", "my own password"), force = true)
        assertTrue(refused.error.orEmpty().startsWith("iCloud: Apple refused the sign-in"), refused.error)
    }

    @Test
    fun theSetUpTourFindsTheTownForTheWeather() = runComposeUiTest {
        val model = AppModel(Store(File(Files.createTempDirectory("controly").toFile(), "config.json")))
        showTv(model)
        onNodeWithText("Next").performClick()
        until("the town's box") { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        onNode(hasSetTextAction()).performTextInput("saint ives")
        onNodeWithText("Find it").performClick()
        until("the towns found") { seen("England") }
        onNodeWithText("St Ives").performClick()
        assertEquals(50.211, model.store.prefs.weatherLatitude)
        // Of two places by one name, only the chosen one is ticked.
        onNode(hasSetTextAction()).performTextReplacement("perth")
        onNodeWithText("Find it").performClick()
        until("both Perths") { seen("Western Australia") && seen("Scotland") }
        onAllNodesWithText("Perth")[1].performClick()
        until("the tick") { onAllNodesWithText("✓").fetchSemanticsNodes().size == 1 }
    }

    @Test
    fun aTownNobodyKnowsIsSaidSo() = runComposeUiTest {
        val model = AppModel(Store(File(Files.createTempDirectory("controly").toFile(), "config.json")))
        setContent { Column { SettingsTabContent(SettingsTab.General, model, WebRemote(model)) } }
        onNode(hasSetTextAction()).performTextInput("Nowhereville")
        onNodeWithText("Find it").performClick()
        waitUntil(timeoutMillis = 10_000) { seen("No place by that name.") }
        assertEquals("London", model.store.prefs.weatherPlace)
    }
}
