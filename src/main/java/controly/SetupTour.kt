/*
 * Draws the current step of model.setup as one centred panel. The step and all typed values live
 * on setup, so this composable only reads and writes them, and Back, Next and Finish hand control
 * back to setup. The Location and Channels steps start work on a coroutine scope tied to this
 * composable and report into status text on setup. The place, skin and web remote choices are
 * saved to the store as soon as they are made, not at Finish.
 */
package controly

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The first-run tour: one card a step, with Back and Next; the last step finishes it. */
@Composable
fun SetupTour(model: AppModel) {
    val setup = model.setup
    // With no current step, the tour draws nothing.
    val step = setup.step ?: return
    val store = model.store
    val scope = rememberCoroutineScope()
    val row = Modifier.fillMaxWidth()
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Panel(760.dp) {
            PanelTitle(step.title)
            when (step) {
                SetupStep.Welcome -> Text("A few questions, and the TV is ready. Back leaves the tour.", fontSize = 18.sp, color = Skin.ink)
                SetupStep.Location -> {
                    TextEntry(setup.town, { setup.town = it.take(60) }, "Your town, for the weather", row)
                    ActionButton("Find it") {
                        // The town is read before launching, so typing while the search runs
                        // doesn't change what was asked.
                        val query = setup.town
                        scope.launch {
                            // The search runs off the UI thread. A null result and an empty list
                            // lead to different messages below.
                            val found = withContext(Dispatchers.IO) { Places.search(query, 8) }
                            setup.places = found.orEmpty()
                            // Success sets an empty status, which hides the status line.
                            setup.placeStatus = when {
                                found == null -> "The list of places can't be read."
                                found.isEmpty() -> "No place by that name."
                                else -> ""
                            }
                        }
                    }
                    if (setup.placeStatus.isNotEmpty()) Text(setup.placeStatus, fontSize = 16.sp, color = Skin.soft)
                    setup.places.forEach { place ->
                        val chosen = store.prefs.weatherPlace == place.name && store.prefs.weatherLatitude == place.latitude
                        // A place counts as chosen only when both the saved name and the saved
                        // latitude match it. Its region and country, where not empty, are joined
                        // with a comma as the detail line.
                        SettingRow(place.name, if (chosen) "✓" else null, row, listOf(place.region, place.country).filter { it.isNotEmpty() }.joinToString(", ")) {
                            // Name, latitude and longitude are saved together in one prefs copy.
                            store.savePrefs(store.prefs.copy(weatherPlace = place.name, weatherLatitude = place.latitude, weatherLongitude = place.longitude))
                        }
                    }
                }
                SetupStep.Look -> SettingRow("Colours", skins.firstOrNull { it.id == store.prefs.skin }?.name, row) {
                    // The list of skin ids and the current skin go to cycle, and its result
                    // becomes the saved skin.
                    store.savePrefs(store.prefs.copy(skin = skins.map { it.id }.cycle(store.prefs.skin)))
                }
                // When setup already reports an admin, the name and PIN fields are not offered.
                SetupStep.Admin -> if (setup.hasAdmin) {
                    Text("This TV already has a PIN or profiles; they stay as they are.", fontSize = 18.sp, color = Skin.ink)
                } else {
                    TextEntry(setup.adminName, { setup.adminName = it.take(20) }, "Your name", row)
                    // Non-digits are dropped and the PIN is cut to 4 characters as it is typed;
                    // for example, typing 12a345 keeps 1234.
                    TextEntry(setup.pin, { setup.pin = it.filter(Char::isDigit).take(4) }, "A PIN of 4 numbers, for Settings", row, secret = true)
                    TextEntry(setup.pinAgain, { setup.pinAgain = it.filter(Char::isDigit).take(4) }, "The PIN again", row, secret = true)
                    // While pinProblem is set, Next stays disabled on this step.
                    setup.pinProblem?.let { Text(it, fontSize = 16.sp, color = Color(0xFFFFC857)) }
                }
                SetupStep.Channels -> {
                    TextEntry(setup.server, { setup.server = it.take(200) }, "TV server address", row)
                    TextEntry(setup.user, { setup.user = it.take(100) }, "User name", row)
                    TextEntry(setup.password, { setup.password = it.take(100) }, "Password", row, secret = true)
                    ActionButton("Save and check") {
                        val config = IptvConfig(setup.server, setup.user, setup.password)
                        // The settings are saved before the check starts, whatever the check then
                        // reports.
                        store.saveIptv(config)
                        setup.iptvStatus = "Checking..."
                        scope.launch {
                            // The status becomes checkAccount's text, or the exception's message,
                            // or a fixed line when the exception has no message.
                            setup.iptvStatus = try {
                                model.client.checkAccount()
                            } catch (e: Exception) {
                                e.message ?: "The server didn't answer."
                            }
                        }
                    }
                    if (setup.iptvStatus.isNotEmpty()) Text(setup.iptvStatus, fontSize = 16.sp, color = Skin.soft)
                }
                // onOff turns the flag into the row's value text, and a press flips the flag and
                // saves it at once.
                SetupStep.Everyday -> SettingRow("Web remote on phones in the house", onOff(store.prefs.webRemote), row) {
                    store.savePrefs(store.prefs.copy(webRemote = !store.prefs.webRemote))
                }
                SetupStep.Done -> Text("Your profile: ${setup.adminShown}. Everything can be changed later in Settings.", fontSize = 18.sp, color = Skin.ink)
            }
            // Back is offered on every step, Welcome included.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                ActionButton("Back") { setup.back() }
                // On Done, Finish takes Next's place. Next is disabled only on the Admin step
                // while pinProblem is set.
                if (step == SetupStep.Done) ActionButton("Finish") { setup.finish() }
                else ActionButton("Next", enabled = setup.pinProblem == null || step != SetupStep.Admin) { setup.next() }
            }
        }
    }
}
