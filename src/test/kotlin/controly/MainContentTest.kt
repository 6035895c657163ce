/*
 * Exercises MainContent with the model, store and web remote, plus an ApplicationScope whose
 * exitApplication only counts calls. One test checks that quitting with a recording booked raises
 * a popup instead of exiting, and that with nothing booked quitting exits and writes the config.
 * The other rings the doorbell and watches AWT's window list for a window titled Doorbell to show
 * and then go. Both turn off the test clock's automatic advance.
 */
package controly

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.window.ApplicationScope
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Closing the program, as the window's close button does it (the window needs a display: Xvfb here). */
@OptIn(ExperimentalTestApi::class)
class MainContentTest {
    @Test
    fun closingWhileARecordingIsBookedAsksFirst() = runComposeUiTest {
        // With autoAdvance off, frames pass only when the test moves the clock.
        mainClock.autoAdvance = false
        val store = Store(File(Files.createTempDirectory("controly").toFile(), "config.json"))
        // Scheduled times are in seconds: this recording starts in an hour and ends half an hour
        // after that.
        val now = System.currentTimeMillis() / 1000
        store.saveScheduled(listOf(Scheduled("b1", "7", "News 24", "The news", now + 3600, now + 5400)))
        val model = AppModel(store)
        var exits = 0
        // Counts exits instead of closing the application.
        val app = object : ApplicationScope {
            override fun exitApplication() { exits++ }
        }
        val web = WebRemote(model)
        setContent { MainContent(model, null, store, null, web, app, BitmapPainter(ImageBitmap(1, 1)), Controls()) }
        // One frame, then idle, so MainContent has composed before quit is called.
        mainClock.advanceTimeByFrame()
        waitForIdle()

        model.quit()
        assertEquals(0, exits)
        // quit raised one popup and did not exit.
        assertEquals(1, model.popups.size)

        // With nothing booked it closes at once, and the settings are saved on the way out.
        store.saveScheduled(emptyList())
        // The earlier popup is cleared so the next quit starts with none.
        model.popups.clear()
        model.quit()
        assertEquals(1, exits)
        // The file on disk now holds an empty scheduled list, so quit saved the settings before
        // exiting.
        assertEquals("[]", org.json.JSONObject(File(store.folder, "config.json").readText()).optString("scheduled"))
    }

    @Test
    fun aDoorbellRingOpensItsOwnWindowUntilItIsDismissed() = runComposeUiTest {
        mainClock.autoAdvance = false
        val store = Store(File(Files.createTempDirectory("controly").toFile(), "config.json"))
        val model = AppModel(store)
        val app = object : ApplicationScope {
            override fun exitApplication() {}
        }
        setContent { MainContent(model, null, store, null, WebRemote(model), app, BitmapPainter(ImageBitmap(1, 1)), Controls()) }
        // Checks every AWT window for a showing Frame titled Doorbell.
        fun doorbellShown() = java.awt.Window.getWindows().any { (it as? java.awt.Frame)?.title == "Doorbell" && it.isShowing }

        model.ringDoorbell(DoorbellAlert("Front door", "Someone is at the door."))
        // The window shows once the window system has it, a moment after the frame.
        until("the doorbell window") { doorbellShown() }
        // The ring also adds a notification naming the door.
        assertTrue(Notifications.items.any { it.text.contains("Front door") })

        // Clearing the model's doorbell takes the window away.
        model.doorbell = null
        until("the doorbell window to go") { !doorbellShown() }
    }
}
