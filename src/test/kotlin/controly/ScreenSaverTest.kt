/*
 * Composes the TV with showTv, which keeps the Compose clock from moving by itself, and sets
 * model.saver to bring up the saver. One test writes a PNG carrying a capture date three years
 * back into the photo folder and waits for its caption; the other uses mainClock and mouse input
 * to show a still pointer keeps the saver on and a move ends it.
 */
package controly

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.runComposeUiTest
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * The screen saver shows the chosen folder's photos, this day's memories first with their caption;
 * it stays under a still pointer and a move ends it.
 */
@OptIn(ExperimentalTestApi::class)
class ScreenSaverTest {
    @Test
    fun aPhotoTakenOnThisDayYearsAgoShowsWithItsCaption() = runComposeUiTest {
        val photos = Files.createTempDirectory("photos").toFile()
        // A blank 64 by 48 PNG, encoded to bytes in memory.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val day = LocalDate.now().minusYears(3)
        // The capture date as a camera writes it into the file's head.
        File(photos, "party.png").writeBytes(png + "%04d:%02d:%02d 12:00:00".format(day.year, day.monthValue, day.dayOfMonth).toByteArray())
        val store = Store(File(Files.createTempDirectory("controly").toFile(), "config.json"))
        store.setupDone = true
        // photoMemories turns on this-day photos from the chosen folder.
        store.savePrefs(store.prefs.copy(photoFolder = photos.path, photoMemories = true))
        val model = AppModel(store)
        showTv(model)
        model.saver = true
        // The caption counts whole years from the capture day to today, three here.
        until("the memory's caption") { onAllNodesWithText("This day 3 years ago", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theSaverStaysUnderAStillPointerAndAMoveEndsIt() = runComposeUiTest {
        val model = AppModel(Store(File(Files.createTempDirectory("controly").toFile(), "config.json")).apply { setupDone = true })
        showTv(model)
        // The pointer is placed before the saver starts, so only the later move counts as
        // movement.
        onRoot().performMouseInput { moveTo(center) }
        model.saver = true
        // A second of test time with no input leaves the saver on.
        mainClock.advanceTimeBy(1_000)
        assertTrue(model.saver)
        // A five-pixel move ends it within 100 ms of test time.
        onRoot().performMouseInput { moveBy(Offset(5f, 0f)) }
        mainClock.advanceTimeBy(100)
        assertFalse(model.saver)
    }
}
