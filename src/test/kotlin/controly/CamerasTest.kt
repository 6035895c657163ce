/*
 * Starts stubs/IpCamera.java as its own Java process at a fixed address, then adds that camera
 * through the Cameras page, first with a wrong password and then with the right one. It checks the
 * stream and snapshot addresses saved for it, and waits for its picture in the grid and in full
 * view. The player is released at the end of the try, and the camera process is destroyed in
 * finally.
 */
package controly

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

/** The Cameras page against the IP camera stand-in (stubs/IpCamera.java), at a home address in the tests' namespace. */
@OptIn(ExperimentalTestApi::class)
class CamerasTest {
    @Test
    fun aCameraAddedByAddressPlaysInTheGridAndFullAfterAWrongPasswordIsReported() = runComposeUiTest {
        // The running JDK's java launcher, which runs the single .java source file directly.
        val java = File(System.getProperty("java.home"), "bin/java").path
        val camera = ProcessBuilder(java, "stubs/IpCamera.java", "10.77.0.20").redirectErrorStream(true).start()
        try {
            // The first line of output means the camera is ready; null means the process ended
            // first.
            camera.inputStream.bufferedReader().readLine() ?: error("The camera stand-in didn't start")
            val store = Store(File(Files.createTempDirectory("controly").toFile(), "config.json"))
            store.setupDone = true
            val model = AppModel(store)
            // A real player is needed to show the streams, so the test fails if Player.create
            // gives null.
            val player = assertNotNull(Player.create())
            model.open(Section.Cameras)
            showTv(model, player)
            onNodeWithText("Add a camera").performClick()
            // The form has five text fields; the first four are filled by position as name,
            // address, user and password.
            until("the form") { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 5 }
            onAllNodes(hasSetTextAction())[0].performTextInput("Porch")
            onAllNodes(hasSetTextAction())[1].performTextInput("10.77.0.20")
            onAllNodes(hasSetTextAction())[2].performTextInput("admin")
            onAllNodes(hasSetTextAction())[3].performTextInput("wrong")
            // The button is enabled by the address, at the next frame.
            mainClock.advanceTimeByFrame()
            onNodeWithText("Connect and save").performSemanticsAction(SemanticsActions.OnClick)
            until("the refusal") { onAllNodes(hasText("The camera refused", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            // Replaces the field's text, so the new password does not append to "wrong".
            onAllNodes(hasSetTextAction())[3].performTextReplacement("camera123")
            mainClock.advanceTimeByFrame()
            onNodeWithText("Connect and save").performSemanticsAction(SemanticsActions.OnClick)
            // Waits for both the saved camera and the closing of the form popup.
            until("the camera saved") { store.cameras.cameras.isNotEmpty() && model.popups.isEmpty() }
            val saved = store.cameras.cameras.single()
            // All three addresses are derived from the typed address alone.
            assertEquals(listOf("rtsp://10.77.0.20:554/stream1", "rtsp://10.77.0.20:554/stream2", "http://10.77.0.20/snapshot.jpg"),
                listOf(saved.main, saved.small, saved.snapshot))
            // The name alone shows once the picture plays; "Connecting..." or a failure beside it otherwise.
            until("the grid's picture", 30) { onAllNodes(hasText("Porch")).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Porch").performClick()
            // Clicking the tile opens the full view for that camera's id.
            assertEquals(saved.id, model.cameraFull)
            until("the full picture", 30) { onAllNodes(hasText("Porch")).fetchSemanticsNodes().isNotEmpty() }
            player.release()
        } finally {
            camera.destroy()
        }
    }
}
