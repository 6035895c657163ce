/*
 * Exercises the lights and smart-home settings and panels against local device and server programs
 * from HomeStandIns, and a LoopbackServer for web hooks. Settings are typed into text fields found
 * by position, then checked both on screen and by asking the device or server directly through
 * Tapo.state or HomeAssistant.picked. shows waits through the shared until helper; waitFor uses
 * Compose's waitUntil for up to 20 s and can match whole text only. The scene test reads
 * LoopbackServer's request log to see which hooks were called.
 */
package controly

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/** Lights and smart home on the TV, against the Tapo and Home Assistant stand-ins. */
@OptIn(ExperimentalTestApi::class)
class SmartHomeTest {
    /**
     * Substring match, so any line containing the text is enough.
     */
    private fun androidx.compose.ui.test.ComposeUiTest.shows(text: String) =
        until(text) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * substring = false serves the single words Off and On, which would otherwise also match
     * longer lines such as "On, 100%".
     */
    private fun androidx.compose.ui.test.ComposeUiTest.waitFor(text: String, substring: Boolean = true) =
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Opens Settings, then the Smart home tab, and waits for the Tapo section heading.
     */
    private fun androidx.compose.ui.test.ComposeUiTest.openSmartHome(model: AppModel) {
        showTv(model)
        model.open(Section.Settings)
        shows("Smart home")
        onNodeWithText("Smart home", substring = true).performClick()
        shows("TAPO LIGHTS AND PLUGS")
    }

    @Test
    fun aTapoLightIsAddedWithItsPasswordCheckedThenSwitchedOnAndDimmedFromTheTv() = runComposeUiTest {
        val model = HomeStandIns.model()
        val lamp = HomeStandIns.newLight("klap")
        openSmartHome(model)
        // The fields in order: account email, password, device address, name.
        val boxes = onAllNodes(hasSetTextAction())
        boxes[0].performTextInput("me@home.lan")
        boxes[1].performTextInput("light")
        boxes[2].performTextInput(lamp)
        boxes[3].performTextInput("Reading lamp")
        onNodeWithText("Save and check").performClick()
        // The refusal is reported beside the device name; replacing just the password field keeps
        // the other entries.
        shows("Reading lamp: The Tapo email or password was refused.")
        onAllNodes(hasSetTextAction())[1].performTextReplacement("lights")
        onNodeWithText("Save and check").performClick()
        shows("Reading lamp: Off")

        showLights(model)
        shows("💡  Reading lamp")
        // Exactly one Off, the lamp's own, shows its state has been read.
        until("the lamp's state") { onAllNodesWithText("Off").fetchSemanticsNodes().size == 1 }
        onNodeWithText("💡  Reading lamp").performClick()
        shows("On, 100%")
        // One press of the dimmer takes 100% to 80%.
        onNodeWithText("− Dimmer").performClick()
        shows("On, 80%")
        // Reads the lamp directly to check the TV's change reached it.
        val light = Tapo.state(lamp, "me@home.lan", "lights")
        assertEquals(true to 80, light.on to light.brightness)
    }

    @Test
    fun aPlugSpeakingPassthroughSwitchesAndRefusesAWrongPassword() {
        // A device speaking the passthrough protocol; a wrong password raises TapoException
        // carrying the same message the TV shows.
        val plug = HomeStandIns.newLight("passthrough")
        val refused = assertFailsWith<TapoException> { Tapo.state(plug, "me@home.lan", "nope") }
        assertEquals("The Tapo email or password was refused.", refused.message)
        Tapo.set(plug, "me@home.lan", "lights", true, 30)
        val now = Tapo.state(plug, "me@home.lan", "lights")
        assertEquals(true to 30, now.on to now.brightness)
    }

    @Test
    fun homeAssistantListsItsThingsAndAPickedOneSwitchesFromTheTv() = runComposeUiTest {
        val model = HomeStandIns.model()
        // Compose state; setting it true swaps the settings tab for the lights panel within the
        // same content.
        var lights by mutableStateOf(false)
        setContent {
            if (lights) LightsPanel(model)
            else Column(Modifier.verticalScroll(rememberScrollState())) { SettingsTabContent(SettingsTab.Lights, model, WebRemote(model)) }
        }
        val boxes = onAllNodes(hasSetTextAction())
        // In the Lights settings tab the fifth and sixth text fields take Home Assistant's address
        // and token.
        boxes[4].performTextInput(HomeStandIns.homeAssistant)
        boxes[5].performTextInput("not-the-token")
        onNodeWithText("Connect").performScrollTo().performClick()
        waitFor("Home Assistant refused the access token.")
        onAllNodes(hasSetTextAction())[5].performTextReplacement("stand-in-token")
        onNodeWithText("Connect").performClick()
        // The lock isn't among them: locks are never offered.
        waitFor("Connected. There are 8 things to pick from.")
        onNodeWithText("🔌  Fan plug").performScrollTo().performClick()
        waitFor("Saved: 1 shown.")
        // Picking one thing saves it alone, with its entity id and name.
        assertEquals(listOf(HaPick("switch.fan_plug", "Fan plug")), model.store.homeAssistant.picked)

        lights = true
        waitFor("Off", substring = false)
        onNodeWithText("🔌  Fan plug").performClick()
        waitFor("On", substring = false)
        // Checks the switch through Home Assistant itself, not the screen.
        assertTrue(HomeAssistant.picked(model.store.homeAssistant).single().isOn)
    }

    @Test
    fun aSceneRunsItsStepsAndAButtonCallsItsAddress() = runComposeUiTest {
        // LoopbackServer answers every request with 200 and an empty body and records each one in
        // asked; use closes it afterwards.
        LoopbackServer { 200 to "" }.use { hooks ->
            val model = HomeStandIns.model()
            model.store.saveTapo(TapoConfig("me@home.lan", "lights", listOf(TapoDevice("t1", "Lamp", HomeStandIns.klapLight))))
            // The scene's steps: lights on at 40, volume 25, one hook call, then the Radio
            // section.
            model.store.saveScenes(listOf(HomeScene("s1", "Film night", lights = "on", brightness = 40, volume = 25,
                urls = listOf(hooks.url("/film-night")), goTo = "Radio")))
            model.store.saveHomeButtons(listOf(HomeButton("b1", "Porch light", url = hooks.url("/porch"), method = "POST", body = "{\"on\":true}"),
                HomeButton("b2", "Gate", url = "http://127.0.0.1:9/gate")))
            setContent { Column { ScenesTile(model); HomeButtonsTile(model) } }
            onNodeWithText("🎬  Film night").performClick()
            // Waits for the scene's hook call, then reads volume and section, while the lamp is
            // polled since its brightness is set on the device itself.
            waitUntil(timeoutMillis = 20_000) { hooks.asked.any { it.path == "/film-night" } }
            assertEquals(25 to Section.Radio, model.volume to model.section)
            waitUntil(timeoutMillis = 20_000) { Tapo.state(HomeStandIns.klapLight, "me@home.lan", "lights").let { it.on && it.brightness == 40 } }

            onNodeWithText("🔘  Porch light").performClick()
            waitUntil(timeoutMillis = 20_000) { model.notice == "Porch light: done" }
            // The button sent its method, path and body as configured.
            assertEquals("POST /porch {\"on\":true}", hooks.asked.last().let { "${it.method} ${it.path} ${it.body}" })
            // An address that doesn't answer is said.
            onNodeWithText("🔘  Gate").performClick()
            waitUntil(timeoutMillis = 20_000) { model.notice == "Gate: it didn't answer." }
        }
    }
}
