/*
 * Drives Settings › Profiles as the owner on Ada's page, and the profile picker as a child.
 * openAdasProfile saves the owner and Ada, signs the owner in, shows the TV and clicks through to
 * her editor. press waits for a text to appear, then clicks it through its OnClick action. The
 * tests change a birthday and check the countdown, turn bedtime on around the present London time,
 * make Ada an adult, and check the refusals by schedule and by screen time.
 */
package controly

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Settings › Profiles behind the licence wall: a birthday changed on the PC, bedtime, and who may sign in. */
@OptIn(ExperimentalTestApi::class)
class ProfilesTest {
    private val store = Store(File(Files.createTempDirectory("controly").toFile(), "config.json")).apply { setupDone = true }
    private val owner = defaultAdult()
    /**
     * Ada starts as a child with four tabs and no birthday.
     */
    private val kid = Profile("k", "Ada", avatars.first(), avatarHues.first(), false, listOf("Apps", "LiveTv", "Learn", "Stories"), askPin = false)

    private fun androidx.compose.ui.test.ComposeUiTest.press(text: String) {
        until(text) { runCatching { onNodeWithText(text).assertExists() }.isSuccess }
        onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    }

    /** The owner signed in, on Ada's page of Settings › Profiles. */
    private fun androidx.compose.ui.test.ComposeUiTest.openAdasProfile(): AppModel {
        store.saveProfiles(listOf(owner, kid))
        val model = AppModel(store)
        model.signIn(store.profiles.first { it.owner })
        showTv(model)
        press("⚙️")
        press("👪  Profiles")
        press(kid.avatarText + "  Ada")
        return model
    }

    @Test
    fun theEditorChangesABirthdayThatTheCountdownShowsAndBedtimeLeavesAChildLearnAndStories() = runComposeUiTest {
        val model = openAdasProfile()
        // A date that doesn't exist is refused and nothing is saved.
        until("the birthday box") { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 2 }
        // The second text field is the birthday; 31 February doesn't exist.
        onAllNodes(hasSetTextAction())[1].performTextReplacement("31/2/2015")
        press("Save")
        until("the refusal") { runCatching { onNodeWithText("Type the birthday like 25/12/2015.").assertExists() }.isSuccess }
        assertEquals("", store.profiles.first { it.id == "k" }.birthDate)

        // Three days ahead, moved to 2015, so the stored birthday comes round three days from now.
        val soon = LocalDate.now().plusDays(3).withYear(2015)
        onAllNodes(hasSetTextAction())[1].performTextReplacement("${soon.dayOfMonth}/${soon.monthValue}/2015")
        press("Save")
        // The birthday is saved as LocalDate's ISO text.
        until("the list") { store.profiles.first { it.id == "k" }.birthDate == soon.toString() }
        // Her age on that day is its year minus 2015, so it counts next year when the three days
        // cross New Year.
        val turns = LocalDate.now().plusDays(3).year - 2015
        assertEquals("🎂 Ada turns $turns" to 3L, Countdowns.upcoming(store.profiles, store.events).first())
        // The Home page's countdown shows it.
        model.open(Section.Home)
        until("the countdown") { onAllNodesWithText("🎂 Ada turns $turns: in 3 days", substring = true).fetchSemanticsNodes().isNotEmpty() }
        model.open(Section.Settings)
        press("👪  Profiles")

        // Bedtime from an hour ago to an hour from now, by the London clock it is kept by.
        press("Bedtime for children")
        until("bedtime on") { store.prefs.bedtimeEnabled }
        val now = ZonedDateTime.now(ZoneId.of("Europe/London")).let { it.hour * 60 + it.minute }
        // Bedtime starts at now + 1380 and ends at now + 60, both wrapped by 1440. At now = 600
        // that gives 540 to 660, an hour either side.
        store.savePrefs(store.prefs.copy(bedtimeStartMinutes = (now + 1380) % 1440, bedtimeEndMinutes = (now + 60) % 1440))
        model.signIn(null)
        press(kid.avatarText + "  Ada")
        until("the child's tabs") { model.store.active?.id == "k" }
        // Inside bedtime, only Learn and Stories remain of Ada's four tabs.
        assertEquals(setOf("Learn", "Stories"), model.tabs)
        onNodeWithText("Learn").assertExists()
        onNodeWithText("Live TV").assertDoesNotExist()
        onNodeWithText("Apps").assertDoesNotExist()
    }

    @Test
    fun aChildMadeAnAdultInTheEditorGetsTheSettingsTab() = runComposeUiTest {
        val model = openAdasProfile()
        // Changing Type and saving turns Ada into an admin, who then has the Settings tab.
        press("Type")
        press("Save")
        until("the adult") { store.profiles.first { it.id == "k" }.admin }
        model.signIn(store.profiles.first { it.id == "k" })
        assertTrue("Settings" in model.tabs)
    }

    @Test
    fun whoIsWatchingRefusesAChildOutsideTheirHoursOrWithNoScreenTimeLeft() = runComposeUiTest {
        val now = currentMinutes()
        // Ada's allowed hours begin an hour from now, so she is outside them; the modulo keeps the
        // minutes within 0 to 1439.
        val early = kid.copy(scheduleOn = true, fromMinutes = (now + 60) % 1440, toMinutes = (now + 120) % 1440)
        store.saveProfiles(listOf(owner, early, kid.copy(id = "b", name = "Bo", dailyMinutes = 30)))
        // Adds 1800 to Bo's screen time, which the test expects to use up his 30 daily minutes.
        store.addScreenTime("b", 30 * 60)
        showTv(AppModel(store))
        press(kid.avatarText + "  Ada")
        val hours = "Ada can use the app from ${formatMinutes(early.fromMinutes)} to ${formatMinutes(early.toMinutes)}."
        until(hours) { onAllNodesWithText(hours).fetchSemanticsNodes().isNotEmpty() }
        press(kid.avatarText + "  Bo")
        until("the refusal") { onAllNodesWithText("Bo has used all of today's screen time.").fetchSemanticsNodes().isNotEmpty() }
        // Neither refusal signs anyone in.
        assertNull(store.active)
    }
}
