/*
 * Drives recording end to end through the composed TV: booking and reminding from the guide popup,
 * firing bookings through Schedule.poll or runTimers, and checking the files left in a temporary
 * record folder. Recorder keeps its running and finished jobs in shared state, so the two tests
 * that can start recordings end with Recorder.stopAll or Recorder.clearFinished. Series links are
 * checked by emptying the bookings and letting Schedule.refreshSeries book the next episode again.
 * The last test serves the model through WebRemote on a free port and reads the old TV page's HTML
 * and JSON over plain HTTP.
 */
package controly

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest

/** Recording from the player and the guide, bookings, series links, reminders and the Recordings page. */
@OptIn(ExperimentalTestApi::class)
class RecordingsTest {
    /**
     * True once any node's text contains the given text; unlike onNodeWithText it fails neither on
     * zero matches nor on several, so it suits polling inside until.
     */
    private fun ComposeUiTest.seen(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Points recordFolder at a new, empty temporary directory, so file counts and listings here
     * see only this test's recordings.
     */
    private fun recordingModel(): AppModel = XtreamStandIn.model().apply {
        store.savePrefs(store.prefs.copy(recordFolder = Files.createTempDirectory("recordings").toString()))
    }

    @Test
    fun aProgrammeBookedInTheGuideIsRecordedAtItsTimeThenListedAndPlayed() = runComposeUiTest {
        // Player.create answers null when libvlc can't be loaded, and assertNotNull turns that
        // into a failure with this message instead of a null pointer later.
        val player = assertNotNull(Player.create(), "libvlc wasn't found through controly.vlc")
        // The finally clears finished Recorder jobs and releases the native player even when an
        // assertion fails, so later tests don't inherit this test's jobs.
        try {
            val model = recordingModel()
            val store = model.store
            showTv(model, player)
            model.openHub(HubChoice.Live)
            until("the channels") { seen("Loopback News") }
            onNodeWithText("Loopback News").performClick()
            // Waits until channel 101's guide has a current programme before the player's Record
            // button and the guide popup are used.
            until("the guide") { model.library.nowAndNext("101").first != null }
            // What is on now is recorded from the player, and its button then stops it.
            onNodeWithText("⏺ Record").performClick()
            until("the recording") { seen("■ Stop recording") }
            onNodeWithText("📅 Guide").performClick()
            until("the guide's popup") { seen("⏰ Remind me") }
            // The player's button now reads Stop recording, so the Record nodes found here come
            // from the guide popup, and index 0 is its first programme; booking and reminding the
            // same programme lets the next lines compare their start times.
            onAllNodesWithText("⏺ Record")[0].performClick()
            onAllNodesWithText("⏰ Remind me")[0].performClick()
            val booked = store.scheduled.single()
            assertEquals(booked.start, store.reminders.single().start)
            // The !! makes a missing notice fail right here rather than in startsWith.
            assertTrue(model.notice!!.startsWith("I'll remind you before ${booked.title}"))
            runOnIdle { model.closePopup() }
            // The booking poller at the programme's time starts it.
            runOnIdle { assertEquals(listOf("⏺ Recording ${booked.title} on Loopback News"), Schedule.poll(store, booked.start)) }
            assertTrue(store.scheduled.isEmpty())
            // Two files grow: the recording started from the player and the one the poll just
            // started; bytes above zero on both shows data reaching disk.
            until("both streams saving", 30) { Recorder.running.size == 2 && Recorder.running.all { it.bytes > 0 } }
            Recorder.stopAll()
            // Clearing watching ends playback; the wait then lasts until no job is Running, so the
            // folder listing below sees finished files.
            model.watching = null
            until("the ends' notices") { Recorder.jobs.none { it.state == Recorder.State.Running } }
            val folder = File(store.prefs.recordFolder)
            // Only these two recordings can be in the folder, since recordingModel made it fresh.
            assertEquals(2, folder.listFiles()!!.size)
            // Both are this program's own, for the sweep of old recordings.
            assertEquals(folder.listFiles()!!.map { it.absolutePath }.toSet(), OldRecordings.known(store).toSet())

            model.openHub(HubChoice.Recordings)
            until("the recordings") { seen(booked.title) }
            onNodeWithText("Recorded").performClick()
            onNodeWithText("📼  " + booked.title).performClick()
            until("its choices") { seen("▶ Play") }
            onNodeWithText("▶ Play").performClick()
            // The cast fails if Play opened anything but a Watching.Video; its url must be a path
            // inside the record folder with the programme's title in the file name.
            val playing = model.watching as Watching.Video
            assertTrue(playing.url.startsWith(folder.absolutePath) && booked.title in playing.url)
            until("the recording playing", 30) { player.playing }
        } finally {
            Recorder.clearFinished()
            player.release()
        }
    }

    @Test
    fun aSeriesLinkBooksTheNextEpisodeAndTheTimerKeepsItBooked() = runComposeUiTest {
        val model = recordingModel()
        val store = model.store
        showTv(model)
        val channel = IptvChannel("102", 2, "Harbour Weather")
        showChannelGuide(model, channel)
        until("the guide's popup") { seen("🔁 Series link") }
        // The first guide entry for channel 102, read before clicking so its title and start can
        // be compared with the rule and the next booking.
        val first = model.library.guide["102"]!!.first()
        onAllNodesWithText("🔁 Series link")[0].performClick()
        Recorder.stopAll()
        val rule = store.series.single()
        assertEquals(first.title, rule.title)
        // Three shows take turns in five-minute slots, so the next episode starts 15 minutes on.
        val next = store.scheduled.first()
        assertEquals(first.title to first.start + 900, next.title to next.start)
        // The booking points back to the rule that made it through its series field.
        assertEquals(rule.id, next.series)
        // The minute's series refresh books it again from the provider's guide.
        store.saveScheduled(emptyList())
        runBlocking { Schedule.refreshSeries(store) }
        assertEquals(next.start, store.scheduled.first().start)
        // Leaves Recorder's shared job list empty for later tests.
        Recorder.clearFinished()
    }

    @Test
    fun removingAskForTheMainPinAndAWrongOneIsRefused() = runComposeUiTest {
        val model = recordingModel()
        val store = model.store
        // Removing a recording asks for this main PIN.
        store.setPin("2468")
        // A file written by hand, named as channel, a dash, the title, then a time, is enough for
        // the Recordings page to list it under its title.
        val file = File(store.prefs.recordFolder, "Loopback News - World Desk 2026-03-14 21-05.ts").apply { writeText("video") }
        showTv(model)
        model.openHub(HubChoice.Recordings)
        until("the recording") { seen("World Desk") }
        onNodeWithText("📼  World Desk").performClick()
        until("its choices") { seen("🗑 Delete") }
        onNodeWithText("🗑 Delete").performClick()
        // The four digits below are pressed one by one on the on-screen pad, and the refusal
        // follows with no separate confirm press.
        until("the PIN pad") { seen("Type the PIN") }
        "1111".forEach { onNodeWithText(it.toString()).performClick() }
        until("the refusal") { seen("Wrong PIN.") }
        // A refused PIN leaves the file on disk.
        assertTrue(file.exists())
        // After the refusal the pad comes back for another try.
        until("the pad again") { seen("Type the PIN") }
        "2468".forEach { onNodeWithText(it.toString()).performClick() }
        until("the row gone") { !seen("World Desk") }
        assertTrue(!file.exists())
    }

    @Test
    fun theMinuteAnnouncesAReminderAndSweepsOldRecordings() = runTest {
        // A bare Store in its own temporary folder, keeping recordings seven days.
        val store = Store(File(Files.createTempDirectory("controly").toFile(), "config.json"))
        store.savePrefs(store.prefs.copy(recordKeepDays = 7))
        val folder = Files.createTempDirectory("recordings").toFile()
        // Eight days back in wall-clock time, one day past the seven kept.
        val eightDays = System.currentTimeMillis() - 8 * 86_400_000L
        val own = File(folder, "News - Old 2026-01-01 10-00.ts").apply { writeText("v"); setLastModified(eightDays) }
        val young = File(folder, "News - New 2026-01-09 10-00.ts").apply { writeText("v") }
        val other = File(folder, "holiday.mp4").apply { writeText("v"); setLastModified(eightDays) }
        // Only files remembered here count as this program's own: holiday.mp4 stays though it is
        // as old as own, and young stays because it was just written.
        OldRecordings.remember(store, listOf(own, young))
        // advanceTimeBy moves only runTest's virtual time, not System.currentTimeMillis, so after
        // 61 s of it the wall clock is still about 30 s short of start and the reminder falls
        // within its minute.
        val start = System.currentTimeMillis() / 1000 + 30
        store.saveReminders(listOf(Reminder("r", "101", "Loopback News", "World Desk", start)))
        val model = AppModel(store)
        // runTimers runs in the test's scope on virtual time and is cancelled at the end, so
        // runTest isn't left waiting on an endless loop.
        val clocks = launch { runTimers(model) }
        advanceTimeBy(61_000)
        assertEquals("⏰  World Desk starts on Loopback News in a minute.", model.notice)
        // A reminder is used up once announced.
        assertTrue(store.reminders.isEmpty())
        // The sweep runs off the clock.
        val end = System.currentTimeMillis() + 10_000
        // Polls the wall clock in 50 ms steps for up to 10 s, since advancing virtual time doesn't
        // drive the sweep.
        while (own.exists() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(!own.exists() && young.exists() && other.exists())
        clocks.cancel()
    }

    @Test
    fun theOldTvPageListsTheChannelsInABrowser() {
        val model = XtreamStandIn.model()
        val web = WebRemote(model)
        // Port 0 takes any free port, read back afterwards from web.port.
        web.start(0)
        try {
            // Returns status and body; for 400 and above HttpURLConnection's inputStream throws,
            // so the body is read from errorStream instead.
            fun get(path: String): Pair<Int, String> {
                val c = URI("http://127.0.0.1:${web.port}$path").toURL().openConnection() as HttpURLConnection
                val code = c.responseCode
                return code to (if (code < 400) c.inputStream else c.errorStream).bufferedReader().readText()
            }
            // Off until it is turned on in the settings.
            assertEquals(404, get("/livetv").first)
            // The same running server answers the next requests, so the setting takes effect
            // without restarting it.
            model.store.savePrefs(model.store.prefs.copy(sharpPage = true))
            assertTrue("<select id=\"group\"" in get("/livetv").second)
            // Categories, channels by category id and the stream for channel 101 come back as text
            // holding the expected names and playlist path.
            assertTrue("\"News\"" in get("/livetv/api/categories").second)
            assertTrue("Loopback News" in get("/livetv/api/channels?cat=1").second)
            assertTrue("/live/demo/demo/101.m3u8" in get("/livetv/api/stream?id=101").second)
            // An id with a dot-dot path part is refused with 400.
            assertEquals(400, get("/livetv/api/guide?id=../1").first)
        } finally {
            web.stop()
        }
    }
}
