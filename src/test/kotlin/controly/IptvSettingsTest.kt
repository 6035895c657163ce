/*
 * Fills the IPTV settings tab from an empty config, first with a wrong password and then the right
 * one, and checks what the tab reports after each save. It also checks that the stored IptvConfig
 * ends up holding the address as typed, without its scheme, along with the right credentials.
 */
package controly

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertEquals

/** Settings › IPTV against the Xtream stand-in. */
@OptIn(ExperimentalTestApi::class)
class IptvSettingsTest {
    @Test
    fun aWrongPasswordIsReportedAndTheRightOneShowsTheExpiry() = runComposeUiTest {
        val model = XtreamStandIn.model()
        // Saving an empty IptvConfig first leaves all three fields blank, so the typing below
        // doesn't add to earlier values.
        model.store.saveIptv(IptvConfig())
        setContent { Column { SettingsTabContent(SettingsTab.Iptv, model, WebRemote(model)) } }
        // Typed without the scheme, as people do.
        onAllNodes(hasSetTextAction())[0].performTextInput(XtreamStandIn.address.removePrefix("http://"))
        onAllNodes(hasSetTextAction())[1].performTextInput("demo")
        // One letter off the password that succeeds later, so the first check is refused.
        onAllNodes(hasSetTextAction())[2].performTextInput("demx")
        onNodeWithText("Save and check").performClick()
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Wrong username or password").fetchSemanticsNodes().isNotEmpty() }
        // Replacing swaps "demx" out rather than extending it.
        onAllNodes(hasSetTextAction())[2].performTextReplacement("demo")
        onNodeWithText("Save and check").performClick()
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Connected (Active), expires", substring = true).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(IptvConfig(XtreamStandIn.address.removePrefix("http://"), "demo", "demo"), model.store.iptv)
    }
}
