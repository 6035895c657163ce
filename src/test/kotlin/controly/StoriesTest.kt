/*
 * Drives the Stories section through its real page on a model built from a temporary store, and
 * checks the weekly report by polling it at chosen times. The story test writes a two-tale book
 * into the NamedStandIns folder and saves an AI key before the model and page exist. It then
 * presses buttons by their text, waits on model.stories.reading, and checks what the store saved.
 * The report test confirms an alert address with the code read from the newest mail, then counts
 * mails across three polls.
 */
package controly

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.nio.file.Files
import java.time.LocalDateTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Stories against the AI and book stand-ins, and the weekly report against the mail stand-in. */
@OptIn(ExperimentalTestApi::class)
class StoriesTest {
    /**
     * Each test gets a config file in a new temporary folder, with setupDone set before any
     * AppModel reads the store.
     */
    private val store = Store(File(Files.createTempDirectory("controly").toFile(), "config.json")).apply { setupDone = true }

    /**
     * Waits up to 30 seconds for a node with exactly this text, then sends its OnClick semantics
     * action instead of a pointer click.
     */
    private fun androidx.compose.ui.test.ComposeUiTest.press(text: String) {
        // assertExists throws while the node is missing, so runCatching turns each poll into true
        // or false for waitUntil.
        waitUntil(timeoutMillis = 30_000) { runCatching { onNodeWithText(text).assertExists() }.isSuccess }
        onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun aStoryIsWrittenByTheAiAndSavedAndAClassicBookSplitsIntoItsTales() = runComposeUiTest {
        // A book in Gutenberg's plain-text layout, on the book stand-in under Grimm's number.
        val tale = List(60) { "The little frog sat by the well and sang a song to the moon." }.joinToString(" ")
        // mkdirs lets the write succeed in a fresh folder; the text holds a title, the start and
        // end markers, and two headed tales of two identical paragraphs.
        File(NamedStandIns.folder, "books").apply { mkdirs() }.resolve("2591.txt").writeText(
            "Grimm's Fairy Tales\n\n*** START OF THE PROJECT GUTENBERG EBOOK ***\n\n" +
                listOf("THE FROG KING", "THE GOLDEN GOOSE").joinToString("") { "$it\n\n$tale\n\n$tale\n\n" } +
                "*** END OF THE PROJECT GUTENBERG EBOOK ***\n",
        )
        store.saveAiKey("claude", "stand-in-key")
        val model = AppModel(store)
        setContent { Column { SectionPage(Section.Stories, model, WebRemote(model), null) } }

        press("✨  Make up a story")
        // This first press comes with both fields empty, which brings up the prompt awaited below;
        // the second press follows the typing.
        press("✨  Write it")
        waitUntil { runCatching { onNodeWithText("Say what the story is about and who the hero is.").assertExists() }.isSuccess }
        // The first two text fields take the subject and the hero, in that order.
        onAllNodes(hasSetTextAction())[0].performTextInput("a lost kite")
        onAllNodes(hasSetTextAction())[1].performTextInput("Pip")
        press("✨  Write it")
        waitUntil(timeoutMillis = 60_000) { model.stories.reading != null }
        // single() fails if the write saved no story or more than one.
        val written = store.stories.all().single()
        assertEquals(1, written.chaptersDone)
        // Only the first chapter exists yet, out of three or more planned; the story's toString
        // becomes the failure message.
        assertTrue(written.chapters >= 3 && written.pages.isNotEmpty() && "Pip" in written.hero, written.toString())

        model.stories.clear()
        press("📚  Classic books")
        press("📖  Grimm's Fairy Tales")
        press("The Golden Goose")
        waitUntil { model.stories.reading?.title == "The Golden Goose" }
        // One story per heading, with the upper-case headings turned to title case, e.g. THE FROG
        // KING becomes The Frog King.
        assertEquals(listOf("The Frog King", "The Golden Goose"), Classics.split(File(store.folder, "classics/2591.txt").readText()).map { it.title })
        // Each tale is two paragraphs of 60 fifteen-word sentences, 1,800 words, which must spread
        // over more than ten pages.
        assertTrue(store.stories.all().any { it.title == "The Golden Goose" && it.source == "classic" && it.pages.size > 10 })
    }

    @Test
    fun theWeeklyReportReachesTheMailStandIn() {
        // Reading this property initialises the NamedStandIns object before any mail is sent or
        // read.
        NamedStandIns.folder
        // The child's id k is the one the finished game below is recorded under.
        store.saveProfiles(listOf(defaultAdult(), Profile("k", "Ada", avatars.first(), avatarHues.first(), false)))
        LearnStore.finished(store, "k", LearnGame.Count, 5, 5)
        // register sends a mail holding a six-digit code; that code is taken from the newest mail
        // and passed with the pending entry to verify.
        val (pending, _) = AlertMail.register("parent@home.example")
        val code = Regex("\\d{6}").find(NamedStandIns.mails().last())!!.value
        // The confirmed address from verify becomes the store's alert mail.
        store.alertMail = AlertMail.verify(pending!!, code).first!!
        WeeklyReport.setEnabled(store, true)
        val mails = NamedStandIns.mails().size
        // Not before six on a Sunday evening, then once.
        WeeklyReport.poll(store, LocalDateTime.of(2026, 12, 20, 17, 59))
        // The earlier poll is refused; this one may send, and the 19:30 poll must not send again.
        WeeklyReport.poll(store, LocalDateTime.of(2026, 12, 20, 18, 30))
        WeeklyReport.poll(store, LocalDateTime.of(2026, 12, 20, 19, 30))
        val until = System.currentTimeMillis() + 20_000
        // Waits up to 20 seconds for the count to change.
        while (NamedStandIns.mails().size == mails && System.currentTimeMillis() < until) Thread.sleep(50)
        // The extra half second gives a wrongly repeated mail time to appear before the count is
        // checked.
        Thread.sleep(500)
        assertEquals(mails + 1, NamedStandIns.mails().size)
        // The report must name the child and its stars; the whole last mail is the failure
        // message.
        assertTrue(NamedStandIns.mails().last().let { "Ada" in it && "Stars earned: 3" in it }, NamedStandIns.mails().last())
    }
}
