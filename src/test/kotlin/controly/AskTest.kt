/*
 * Drives the Ask page in Compose by typing a question, pressing Ask and waiting for text. The test
 * moves from no key, to a rejected key, to each provider in turn answering a sum that makes 42. It
 * ends by waiting for the spoken answers to appear as files in the speech folder under STAND_INS.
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

/** The Ask page against the AI stand-ins, which work sums out, and the speech stand-in. */
@OptIn(ExperimentalTestApi::class)
class AskTest {
    @Test
    fun aTypedQuestionIsAnsweredByEachAssistantAndAMissingOrWrongKeyIsSaid() = runComposeUiTest {
        NamedStandIns.folder
        val store = Store(File(Files.createTempDirectory("controly").toFile(), "config.json"))
        store.setupDone = true
        // Cleared first, so that every file counted at the end comes from this test.
        val speech = File(System.getenv("STAND_INS"), "speech").apply { deleteRecursively() }
        val model = AppModel(store)
        setContent { Column { SectionPage(Section.Ask, model, WebRemote(model), null) } }
        // Types into the page's only text field and then waits up to 30 seconds, since the answer
        // arrives from another thread.
        fun ask(question: String, expect: String) {
            onNode(hasSetTextAction()).performTextInput(question)
            onNodeWithText("Ask").performClick()
            waitUntil(timeoutMillis = 30_000) { onAllNodesWithText(expect, substring = true).fetchSemanticsNodes().isNotEmpty() }
        }
        ask("What is 6 times 7?", "There's no Claude API key yet")
        store.saveAiKey("claude", "abc")
        // A new chat before each question, so an earlier answer still on screen can't satisfy the
        // wait.
        model.ask.newChat()
        ask("What is 6 times 7?", "The API key was rejected")
        // Each provider gets a differently worded sum, so the awaited sentence can only be that
        // provider's answer. With the rejected key, the spoken files at the end number at least 4.
        for ((provider, sum) in listOf("claude" to "6 times 7", "openai" to "20 plus 22", "gemini" to "50 minus 8")) {
            store.savePrefs(store.prefs.copy(aiProvider = provider))
            store.saveAiKey(provider, "stand-in-key")
            model.ask.newChat()
            ask("What is $sum?", "$sum makes 42.")
        }
        // Each answer, and the rejected key, is read aloud (here by espeak-ng, into a file).
        waitUntil(timeoutMillis = 20_000) { speech.list().orEmpty().size >= 4 }
    }
}
