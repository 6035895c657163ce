/*
 * Drives Home and the General settings tab through Compose UI tests, and also calls the calendar
 * code directly. Each test builds its own Store on a config.json in a fresh temporary folder. The
 * UI tests type into a text field, press buttons by their label, then poll the semantics tree
 * until the expected text appears, because lookups, forecasts, diaries and feeds all arrive
 * asynchronously. In the first test Settings and Home share one AppModel, so a place chosen in
 * settings has to reach the prefs and then Home's weather line. The ICS test calls IcsParser with
 * a fixed Europe/London zone and checks which repeats land on chosen days.
 */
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
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Home's weather, diary (a calendar link or iCloud) and news ticker against the stand-ins, with the place found by name. */
@OptIn(ExperimentalTestApi::class)
class HomeTest {
    /**
     * Matches by substring and only counts nodes, so it works as a plain true/false poll inside
     * waitUntil. Unlike assertExists, it never throws while the text is still missing.
     */
    private fun ComposeUiTest.seen(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aTownFoundInSettingsGivesHomeItsWeatherBesideTodaysEventsAndTheHeadlines() = runComposeUiTest {
        // The value is unused; the property is read only so that NamedStandIns is set up before
        // the store and profile are made.
        NamedStandIns.folder
        val store = Store(File(Files.createTempDirectory("controly").toFile(), "config.json"))
        store.setupDone = true
        // This profile's diary is a calendar link, and the events awaited further down come from
        // it.
        val me = withCalendarUrl(defaultAdult(), "http://127.0.0.1/calendar.ics")
        store.saveProfiles(listOf(me))
        store.activeId = me.id
        // With the ticker on and a country chosen, Home has headlines to show; the last wait looks
        // for one of them.
        store.savePrefs(store.prefs.copy(newsTicker = true, newsCountry = "GB"))
        val model = AppModel(store)
        // Both composables share one model, so a town chosen in settings reaches HomeScreen in the
        // same composition.
        setContent { Column { SettingsTabContent(SettingsTab.General, model, WebRemote(model)); HomeScreen(model) } }
        // onNode demands exactly one match, so with a news country chosen the town box is the only
        // editable field on this tab.
        onNode(hasSetTextAction()).performTextInput("cardiff")
        onNodeWithText("Find it").performClick()
        // Results name their region, so "Wales" on screen means the lookup for "cardiff" has
        // answered.
        waitUntil(timeoutMillis = 10_000) { seen("Wales") }
        onNodeWithText("Cardiff").performClick()
        // The click alone stores the choice; the prefs are read at once, before any weather
        // arrives.
        assertEquals("Cardiff", store.prefs.weatherPlace)
        // Weather counts as shown once a degree sign followed by a space and the words "in
        // Cardiff" are both on screen. The long timeouts allow for weather, diary and news loading
        // separately.
        waitUntil(timeoutMillis = 30_000) { seen("° ") && seen("in Cardiff") }
        // Today's events from the profile's calendar link; both titles must be on screen.
        waitUntil(timeoutMillis = 30_000) { seen("Swimming lessons") && seen("Dentist") }
        // A headline is shown with its source host in brackets; the match stops at the host, so
        // the rest of the bracket doesn't matter.
        waitUntil(timeoutMillis = 30_000) { seen("Town council meets (feeds.bbci.co.uk") }
    }

    @Test
    fun anICloudDiaryIsReadOverCalDavAndARefusedSignInIsSaid() {
        // Read first, for the same reason as in the test above.
        NamedStandIns.folder
        val me = defaultAdult().withICloud("me@icloud.example", "abcd-efgh-ijkl-mnop")
        // A profile with iCloud details yields its events directly; the titles must come in this
        // order.
        assertEquals(listOf("Bin day", "Swimming lessons"), calendarFor(me, force = true).events.map { it.title })
        val refused = calendarFor(defaultAdult().withICloud("you@icloud.example", "my own password"), force = true)
        // A refused sign-in comes back in error rather than as an exception. orEmpty turns a
        // missing error into a failed startsWith instead of a crash, and the error itself is the
        // failure message.
        assertTrue(refused.error.orEmpty().startsWith("iCloud: Apple refused the sign-in"), refused.error)
    }

    @Test
    fun theSetUpTourFindsTheTownForTheWeather() = runComposeUiTest {
        // setupDone is left as a new Store has it, so showTv opens on the set-up tour, whose first
        // Next leads to the town.
        val model = AppModel(Store(File(Files.createTempDirectory("controly").toFile(), "config.json")))
        showTv(model)
        onNodeWithText("Next").performClick()
        // The town box exists only after Next, so the test waits for any text field before typing.
        until("the town's box") { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        onNode(hasSetTextAction()).performTextInput("saint ives")
        onNodeWithText("Find it").performClick()
        // "England" in the results means the search has answered; the entry is then picked by its
        // own name, St Ives.
        until("the towns found") { seen("England") }
        onNodeWithText("St Ives").performClick()
        // The chosen place's latitude is saved in the prefs, not just its name.
        assertEquals(50.211, model.store.prefs.weatherLatitude)
        // Of two places by one name, only the chosen one is ticked.
        onNode(hasSetTextAction()).performTextReplacement("perth")
        // A second search on the same box, now for a name shared by two places.
        onNodeWithText("Find it").performClick()
        until("both Perths") { seen("Western Australia") && seen("Scotland") }
        // Both results read exactly "Perth"; index 1 clicks the second one in the tree.
        onAllNodesWithText("Perth")[1].performClick()
        // Exactly one ✓ must remain, not one for every result with that name.
        until("the tick") { onAllNodesWithText("✓").fetchSemanticsNodes().size == 1 }
    }

    @Test
    fun aTownNobodyKnowsIsSaidSo() = runComposeUiTest {
        // Only the settings tab is shown: no tour and no Home.
        val model = AppModel(Store(File(Files.createTempDirectory("controly").toFile(), "config.json")))
        setContent { Column { SettingsTabContent(SettingsTab.General, model, WebRemote(model)) } }
        onNode(hasSetTextAction()).performTextInput("Nowhereville")
        onNodeWithText("Find it").performClick()
        // An unknown name produces this message.
        waitUntil(timeoutMillis = 10_000) { seen("No place by that name.") }
        // Nothing was chosen, so the place stays "London", the value a new Store holds.
        assertEquals("London", model.store.prefs.weatherPlace)
    }

    @Test
    fun aDiarysRepeatsFallOnTheDaysTheirRulesName() {
        // Raw text: the location holds an escaped backslash before an n.
        val ics = """
            BEGIN:VCALENDAR
            BEGIN:VEVENT
            UID:work
            DTSTART:20261207T090000
            DTEND:20261207T170000
            RRULE:FREQ=DAILY;BYDAY=MO,TU,WE,TH,FR
            SUMMARY:Work
            LOCATION:C:\\new
            END:VEVENT
            BEGIN:VEVENT
            UID:feast
            DTSTART;VALUE=DATE:20251127
            RRULE:FREQ=YEARLY;BYMONTH=11;BYDAY=4TH
            SUMMARY:Thanksgiving
            END:VEVENT
            BEGIN:VEVENT
            UID:camp
            DTSTART;VALUE=DATE:20250801
            DTEND;VALUE=DATE:20250808
            RRULE:FREQ=YEARLY
            SUMMARY:Camp
            END:VEVENT
            BEGIN:VEVENT
            UID:chess
            DTSTART;TZID=America/New_York:20261207T200000
            DTEND;TZID=America/New_York:20261207T210000
            RRULE:FREQ=WEEKLY;BYDAY=MO
            SUMMARY:Chess
            END:VEVENT
            END:VCALENDAR
        """.trimIndent()
        // Every lookup uses Europe/London, so times written with a TZID are converted into London
        // days before the day is matched.
        fun on(day: String) = IcsParser.eventsOn(ics, LocalDate.parse(day), ZoneId.of("Europe/London"))
        // 2026-12-18 is a Friday, so only the weekday Work rule applies. The expected string holds
        // one backslash: the ICS escape \\ became a single backslash, and the n after it was not
        // read as a newline.
        assertEquals(listOf("C:\\new"), on("2026-12-18").map { it.location })
        // A Saturday: DAILY with BYDAY=MO..FR keeps weekdays only, and no other rule falls here.
        assertEquals(emptyList(), on("2026-12-19"))
        // The fourth Thursday of November, whatever its date.
        assertEquals(listOf("Thanksgiving"), on("2026-11-26").map { it.title })
        // The next day has nothing, because the yearly rule keys on the weekday's position in the
        // month, not on the date 26.
        assertEquals(emptyList(), on("2026-11-27"))
        // The sixth day of a week-long yearly camp.
        assertEquals(listOf("Camp"), on("2026-08-06").map { it.title })
        // Monday evenings in New York are early Tuesdays in London, an hour earlier while only New York keeps summer time.
        assertEquals(listOf("Work"), on("2026-12-14").map { it.title })
        // Monday 14 December at 20:00 in New York (UTC-5 in winter) is 01:00 on Tuesday the 15th
        // in London. Chess at 01:00 therefore sorts before Work at 09:00.
        assertEquals(listOf("Chess", "Work"), on("2026-12-15").map { it.title })
        // In mid-March 2027 New York is already on summer time (UTC-4) while London is still on
        // GMT. So Monday the 15th at 20:00 in New York is exactly 00:00 on the 16th in London.
        val midnight = ZonedDateTime.of(2027, 3, 16, 0, 0, 0, 0, ZoneId.of("Europe/London"))
        // start is in epoch milliseconds; first() is Chess, since nothing else that day begins
        // before midnight.
        assertEquals(midnight.toInstant().toEpochMilli(), on("2027-03-16").first().start)
    }

    @Test
    fun aNewsLinkThatCantBeUsedKeepsTheSavedOne() = runComposeUiTest {
        val store = Store(File(Files.createTempDirectory("controly").toFile(), "config.json"))
        // News.OWN with a saved feed puts the link in an editable field on the tab, which the next
        // line finds by that text.
        store.savePrefs(store.prefs.copy(newsCountry = News.OWN, newsFeed = "https://news.example/feed.xml"))
        val model = AppModel(store)
        setContent { Column { SettingsTabContent(SettingsTab.General, model, WebRemote(model)) } }
        // "my news" is not a usable link, so the save is refused.
        onNodeWithText("https://news.example/feed.xml").performTextReplacement("my news")
        onNodeWithText("Save the link").performClick()
        waitUntil(timeoutMillis = 10_000) { seen("That link can't be used.") }
        // A refused link leaves the saved feed untouched.
        assertEquals("https://news.example/feed.xml", store.prefs.newsFeed)
    }
}
