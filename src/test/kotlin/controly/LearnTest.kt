/*
 * Plays a Learn round through the TV UI as a child profile, then follows its stars to the star
 * chart and to the web remote's family API. A second test checks that the star chart keeps a
 * focused chore in view. Each test gets its own Store in a new temporary folder through the
 * instance fields, with setup marked done. The round's question maker is swapped for one that
 * records each question, so the test can read the right answer and click an option by its text.
 */
package controly

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.net.CookieManager
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import org.json.JSONObject

/** The Learn section behind the licence wall: a child plays a round and earns stars. */
@OptIn(ExperimentalTestApi::class)
class LearnTest {
    /**
     * JUnit's default of one instance per test gives each test its own temporary folder and store.
     */
    private val store = Store(File(Files.createTempDirectory("controly").toFile(), "config.json")).apply { setupDone = true }
    /**
     * Not admin or owner, limited to the Learn and Stories tabs, with askPin off. The tests expect
     * a click on Ada alone to make her the active profile.
     */
    private val kid = defaultAdult().copy(id = "k", name = "Ada", admin = false, owner = false, tabs = listOf("Learn", "Stories"), askPin = false)

    @Test
    fun aChildPlaysCountingAndTheStarsShowOnTheChartAndTheFamilyPage() = runComposeUiTest {
        store.saveProfiles(listOf(defaultAdult(), kid))
        val model = AppModel(store)
        showTv(model)
        // A profile's button text is its avatar, two spaces, then its name.
        onNodeWithText(kid.avatarText + "  Ada").performClick()
        until("the tabs") { model.store.active?.id == "k" }
        onNodeWithText("Learn").performClick()
        // runCatching turns assertExists's failure into false, so until keeps polling instead of
        // failing at once.
        until("the games") { runCatching { onNodeWithText("🍎  Count with me").assertExists() }.isSuccess }
        onNodeWithText("🍎  Count with me").performClick()
        until("the start") { runCatching { onNodeWithText("▶  Play").assertExists() }.isSuccess }
        onNodeWithText("▶  Play").performClick()
        // The round the page started, with each question it asks kept, so the test can answer.
        val started = model.learn.playing!!
        assertEquals(LearnGame.Count, started.game)
        val asked = mutableListOf<Question>()
        // Same game and number of rounds, but the question maker calls the original and records
        // each question. The loop waits for asked to grow, so questions must come from this maker.
        model.learn.playing = Playing(started.game, started.rounds) { started.make().also { asked += it } }
        // For round n, the test waits until n + 1 questions have been made, so it answers the
        // question now on screen.
        repeat(started.rounds) { n ->
            until("question ${n + 1}") { asked.size == n + 1 }
            val q = asked.last()
            // The second answer is wrong; the others are right.
            val pick = if (n == 1) (q.answer + 1) % q.options.size else q.answer
            onNodeWithText(q.options[pick]).performSemanticsAction(SemanticsActions.OnClick)
            // Advances the paused test clock by 2.5 s after each answer, so timed steps after an
            // answer run before the next round is awaited.
            mainClock.advanceTimeBy(2500)
        }
        // Five rounds with one wrong gives this text, which also confirms rounds is 5.
        until("the score") { runCatching { onNodeWithText("You got 4 of 5!").assertExists() }.isSuccess }
        // Stars are kept in the store under the profile id: 4 of 5 right gives 2 here, and the
        // week's last entry holds the same 2.
        assertEquals(2, getStars(store, "k"))
        assertEquals(2, LearnStore.week(store, "k").last().stars)

        onNodeWithText("Other games").performClick()
        until("the games") { runCatching { onNodeWithText("⭐  Star chart").assertExists() }.isSuccess }
        onNodeWithText("⭐  Star chart").performClick()
        // The chart line reads avatar, name, then the star count.
        until("the star chart") { runCatching { onNodeWithText("${kid.avatarText}  Ada has ⭐ 2").assertExists() }.isSuccess }

        // A PIN is set so the web remote has one to log in with.
        store.setPin("2468")
        val web = WebRemote(model)
        web.start(0)
        try {
            // The CookieManager keeps any cookie the login sets, so the family request that
            // follows is sent by the logged-in client.
            val http = HttpClient.newBuilder().cookieHandler(CookieManager()).build()
            // web.port gives the port the remote actually listens on.
            val base = "http://127.0.0.1:${web.port}"
            // The login sends the X-Controly header and the PIN as JSON. Its reply isn't checked;
            // the family request shows whether it worked.
            http.send(HttpRequest.newBuilder(URI("$base/api/login")).header("X-Controly", "1")
                .POST(HttpRequest.BodyPublishers.ofString("""{"pin":"2468"}""")).build(), HttpResponse.BodyHandlers.ofString())
            val family = JSONObject(http.send(HttpRequest.newBuilder(URI("$base/api/family")).build(), HttpResponse.BodyHandlers.ofString()).body())
            // single fails unless exactly one person has id "k".
            val ada = (0 until family.getJSONArray("people").length()).map { family.getJSONArray("people").getJSONObject(it) }.single { it.getString("id") == "k" }
            assertEquals(2, ada.getInt("stars"))
        } finally {
            // Stopped in finally so a failed assertion doesn't leave the server running.
            web.stop()
        }
    }

    @Test
    fun theStarChartScrollsToTheHighlightedChore() = runComposeUiTest {
        store.saveProfiles(listOf(defaultAdult(), kid))
        // Ten chores for Ada, so the last is nine Down presses from the first.
        store.choresJson = ChoreStore.toJson(mapOf("k" to (1..10).map { Chore("$it", "Chore $it") }))
        val model = AppModel(store)
        showTv(model)
        onNodeWithText(kid.avatarText + "  Ada").performClick()
        until("the tabs") { model.store.active?.id == "k" }
        // The section and game are set on the model directly instead of through clicks.
        model.open(Section.Learn)
        model.learn.picking = LearnGame.Stars
        until("the chores") { runCatching { onNodeWithText("⬜  Chore 1").assertExists() }.isSuccess }
        // Focus starts on the first chore.
        onNodeWithText("⬜  Chore 1").requestFocus()
        // Each Down moves focus one chore. The always-true until between presses is a pause point,
        // not a check.
        repeat(9) { onRoot().performKeyInput { pressKey(Key.DirectionDown) }; until("the move") { true } }
        // The tenth chore must be both on screen and focused, so the chart has scrolled along with
        // focus.
        until("the last chore in sight") { runCatching { onNodeWithText("⬜  Chore 10").assertIsDisplayed().assertIsFocused() }.isSuccess }
    }
}
