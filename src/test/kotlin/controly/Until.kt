package controly

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi

/** Moves the test's clock on frame by frame (the season's snow never lets it rest) until [done], or fails. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.until(what: String, seconds: Int = 20, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        mainClock.advanceTimeByFrame()
        waitForIdle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "Waited in vain for $what" }
        Thread.sleep(20)
    }
}
