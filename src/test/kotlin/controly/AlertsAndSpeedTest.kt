/*
 * Runs AlertMail's sign-up, code check and sending, and SpeedTest, against the services set up by
 * NamedStandIns, taking the verification code from the mails it collects.
 */
package controly

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.json.JSONObject

/** Email alerts and the speed test against their stand-ins. */
class AlertsAndSpeedTest {
    @Test
    fun anAddressIsVerifiedWithTheMailedCodeAndThenGetsTheAlerts() {
        // Read only for its side effect of setting NamedStandIns up before the first call.
        NamedStandIns.folder
        val (pending, problem) = AlertMail.register("me@home.example")
        assertNull(problem)
        val code = Regex("\\d{6}").find(NamedStandIns.mails().last())!!.value
        // A wrong code must differ from the real one: 111111, or 222222 when the mailed code
        // happens to be 111111.
        assertEquals("That code isn't right.", AlertMail.verify(pending!!, if (code == "111111") "222222" else "111111").second)
        val verified = JSONObject(assertNotNull(AlertMail.verify(pending, code).first))
        assertTrue(verified.getBoolean("v"))
        // send returns null when the mail went out.
        assertNull(AlertMail.send(verified.getString("t"), "test", text = "Alerts from the TV work."))
        assertTrue(NamedStandIns.mails().last().let { "To: me@home.example" in it && "Alerts from the TV work." in it })
        assertEquals("That email address doesn't look right.", AlertMail.register("me at home").second)
    }

    @Test
    fun theSpeedTestReportsTheStandInsFigures() {
        NamedStandIns.folder
        val said = SpeedTest.run()
        assertTrue(Regex("Download \\d+\\.\\d Mbps, upload \\d+\\.\\d Mbps, ping \\d+ ms").matches(said), said)
    }
}
