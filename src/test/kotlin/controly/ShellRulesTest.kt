/*
 * Checks rules that take their time or viewer as arguments, with no composed screen: the sleep
 * timer driven by explicit now values, birthdays by explicit dates, profile access through canSee,
 * and reset through performReset with a startAgain hook.
 */
package controly

import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.json.JSONObject

class ShellRulesTest {
    @Test
    fun theSleepTimerFadesOverItsLastMinuteThenCoversTheScreen() {
        val timer = SleepTimer()
        // Started at now = 0, so each later now is milliseconds since the start.
        timer.start(10, now = 0)
        assertEquals("10 min", timer.leftText(now = 0))
        assertFalse(timer.tick(now = 9 * 60_000L))
        // With a whole minute left the fade is still full.
        assertEquals(1f, timer.fade)
        assertFalse(timer.tick(now = 9 * 60_000L + 45_000))
        // 15 of the last 60 seconds remain, and the fade is one quarter.
        assertEquals(0.25f, timer.fade, 0.001f)
        // tick returns true once, when the time runs out.
        assertTrue(timer.tick(now = 10 * 60_000L))
        assertTrue(timer.asleep)
        // Once run out it doesn't fire again, and waking clears the cover.
        assertFalse(timer.tick(now = 11 * 60_000L))
        timer.wake()
        assertFalse(timer.asleep)
        assertEquals("", timer.leftText())
    }

    @Test
    fun aLeapDayBirthdayFallsOnTheLastDayOfFebruary() {
        // The birthday sits in the profile's raw JSON under bd, a leap-day birth.
        val leapling = defaultAdult().copy(raw = JSONObject().put("bd", "2016-02-29").toString())
        // In a common year the birthday falls on the last day of February; in a leap year only on
        // the 29th.
        assertTrue(isBirthdayOn(leapling, LocalDate.of(2027, 2, 28)))
        assertFalse(isBirthdayOn(leapling, LocalDate.of(2028, 2, 28)))
        assertTrue(isBirthdayOn(leapling, LocalDate.of(2028, 2, 29)))
        // A profile without a birthday never has one.
        assertFalse(isBirthdayOn(defaultAdult(), LocalDate.of(2027, 2, 28)))
    }

    @Test
    fun aProfilesPinIsAskedUnlessTheOwnerOrThatPersonIsWatching() {
        val kid = defaultAdult().copy(id = "k", admin = false, owner = false, pinHash = makeProfilePin("1111"))
        val other = kid.copy(id = "o", pinHash = "")
        // canSee(profile, viewer): no viewer, or another profile without a PIN, is refused; the
        // profile itself and the default adult are allowed; askPin false lets anyone see it.
        assertFalse(canSee(kid, null))
        assertFalse(canSee(kid, other))
        assertTrue(canSee(kid, kid))
        assertTrue(canSee(kid, defaultAdult()))
        assertTrue(canSee(kid.copy(askPin = false), other))
    }

    @Test
    fun erasingTheTvDeletesItsSettingsAndStartsAgain() {
        val folder = java.nio.file.Files.createTempDirectory("controly").toFile()
        val store = Store(java.io.File(folder, "config.json"))
        store.setPin("1234")
        val model = AppModel(store)
        var restarted = false
        // startAgain is replaced so the reset records the restart instead of doing it.
        model.startAgain = { restarted = true }
        model.performReset()
        assertTrue(restarted)
        assertFalse(java.io.File(folder, "config.json").exists())
        // What is still open can't write the settings back.
        store.save()
        assertFalse(java.io.File(folder, "config.json").exists())
        // A new store over the same path starts with no PIN.
        assertFalse(Store(java.io.File(folder, "config.json")).hasPin)
    }
}
