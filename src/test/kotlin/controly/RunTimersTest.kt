/*
 * Runs runTimers in a coroutine under runTest, so its delays pass only as advanceTimeBy moves
 * virtual time, and the assertions read the model between ticks. Each test cancels the timer job
 * before returning, and the booking test also stops and clears Recorder's shared jobs.
 */
package controly

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest

/** The window's clocks, on the test's own time. */
class RunTimersTest {
    @Test
    fun screenTimeIsCountedAndItsEndStopsWhatIsOn() = runTest {
        val store = Store(File(Files.createTempDirectory("controly").toFile(), "config.json"))
        // Two minutes a day, with one tab and no admin rights.
        val kid = defaultAdult().copy(id = "k", name = "Ada", admin = false, owner = false, dailyMinutes = 2, tabs = listOf("LiveTv"))
        store.saveProfiles(listOf(kid))
        val model = AppModel(store)
        model.signIn(store.profiles.first { it.id == "k" })
        model.watching = Watching.Channel(listOf(IptvChannel("1", 1, "News")), 0)
        val clocks = launch { runTimers(model) }

        // 61 s of virtual time counts 60 s, one whole minute, while the channel keeps playing.
        advanceTimeBy(61_000)
        assertEquals(60, store.usedSecondsToday("k"))
        assertEquals("News", model.watching?.title)

        // The second minute reaches the two-minute limit, so watching is cleared and the notice
        // says so.
        advanceTimeBy(60_000)
        assertNull(model.watching)
        assertEquals("⏰  That's all the screen time for today.", model.notice)
        // The TV offers to ask a grown-up for more.
        assertEquals(1, model.popups.size)
        clocks.cancel()
    }

    @Test
    fun aBookingStartsBeforeItsProgramme() = runTest {
        val model = XtreamStandIn.model()
        val store = model.store
        store.savePrefs(store.prefs.copy(recordFolder = Files.createTempDirectory("recordings").toString()))
        // The programme starts 20 s ahead in wall time; 1.5 s of virtual time is enough for the
        // timer to begin recording, and the wall-clock check below shows it began before the
        // programme.
        val start = System.currentTimeMillis() / 1000 + 20
        store.saveScheduled(listOf(Scheduled("b", "101", "Loopback News", "World Desk", start, start + 300)))
        val clocks = launch { runTimers(model) }
        advanceTimeBy(1_500)
        assertEquals("⏺ Recording World Desk on Loopback News", model.notice)
        assertTrue(System.currentTimeMillis() / 1000 < start)
        clocks.cancel()
        // Ends the recording the booking started and clears it from Recorder's shared jobs.
        Recorder.stopAll()
        Recorder.clearFinished()
    }
}
