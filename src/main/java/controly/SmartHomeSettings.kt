/*
 * Draws four settings groups, each reading from and saving back to `model.store`: the Tapo account
 * and its lights, the `HomeAssistant` connection and which of its things are shown, the cinema
 * dimming choices, and the player's light button. Text fields hold drafts in remembered state, and
 * those drafts reach the store only when a button is pressed. Network checks run on
 * `Dispatchers.IO` inside the screen's coroutine scope. Each group shows its answer in a status
 * string under its button. The cinema and light-button groups both build their choices from
 * `pcPlayerLights`, so lights added or shown in the first two groups feed them.
 */
package controly

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Settings › Smart home: the Tapo account and its lights, Home Assistant's address, token and the
 * things it shows, which lights cinema mode dims and how far, and the player's light button.
 */
@Composable
fun SmartHomeSettings(model: AppModel) {
    val store = model.store
    // Jobs launched here belong to this composition and are cancelled when the settings screen
    // leaves it.
    val scope = rememberCoroutineScope()
    val row = Modifier.fillMaxWidth()

    SettingsHeading("TAPO LIGHTS AND PLUGS")
    var email by remember { mutableStateOf(store.tapo.email) }
    // The password field always starts empty; the saved password is never shown, and an empty
    // field keeps it when saving.
    var password by remember { mutableStateOf("") }
    var host by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var tapoSaid by remember { mutableStateOf("") }
    // The `take` calls cap each field while typing; characters past the limit are dropped.
    TextEntry(email, { email = it.take(120) }, "Tapo account email", row)
    TextEntry(password, { password = it.take(100) }, "Tapo account password", row, secret = true)
    TextEntry(host, { host = it.take(100) }, "Add a light by its address, such as 192.168.1.40", row)
    TextEntry(name, { name = it.take(40) }, "The light's name", row)
    ActionButton("Save and check") {
        // An empty password keeps the saved one.
        var updated = store.tapo.let { it.copy(email = email.trim(), password = password.ifEmpty { it.password }) }
        // With the address field blank, only the account is saved and the lights already listed
        // are checked.
        if (host.isNotBlank()) {
            val clean = cleanLightHost(host)
            if (clean == null) {
                tapoSaid = "That address doesn't look right."
                // This returns before anything is saved, so account edits typed alongside a bad
                // address are kept only in the fields.
                return@ActionButton
            }
            // A light at the same address is replaced.
            updated = updated.copy(devices = updated.devices.filterNot { it.host == clean } +
                TapoDevice(newId(), name.trim().ifBlank { clean }, clean))
            // The fields are cleared only after the new light has gone into `updated`, so the next
            // press doesn't add it again.
            host = ""
            name = ""
        }
        // The settings are saved before the check, so a failed check never loses them.
        store.saveTapo(updated)
        tapoSaid = "Checking..."
        scope.launch {
            // Lights are asked one after another, and each one becomes its own line. A failure on
            // one light becomes that light's message and doesn't stop the rest. With two lights
            // the text might read "Lamp: On, 40%" then "Desk: Off".
            tapoSaid = withContext(Dispatchers.IO) {
                updated.devices.joinToString("\n") { device ->
                    device.name + ": " + try {
                        Tapo.state(device.host, updated.email, updated.password).let { if (it.on) "On, ${it.brightness}%" else "Off" }
                    } catch (e: Exception) {
                        Tapo.describe(e)
                    }
                }.ifEmpty { "Saved. Add a light by its address." }
            }
        }
    }
    if (tapoSaid.isNotEmpty()) Text(tapoSaid, color = Skin.ink, fontSize = 17.sp)
    // The list reads `store.tapo` itself rather than `updated`, so it shows what was saved.
    // Removal matches on id.
    store.tapo.devices.forEach { device ->
        SettingRow(device.name, "Remove", row, device.host) {
            store.saveTapo(store.tapo.let { it.copy(devices = it.devices.filterNot { d -> d.id == device.id }) })
        }
    }

    SettingsHeading("HOME ASSISTANT")
    Text(HA_NOTE, color = Skin.soft, fontSize = 15.sp)
    var haUrl by remember { mutableStateOf(store.homeAssistant.url) }
    var haToken by remember { mutableStateOf("") }
    var haSaid by remember { mutableStateOf("") }
    // Held only in memory; it is filled by the effect below or after each action.
    var things by remember { mutableStateOf(emptyList<HaEntity>()) }
    // Each press goes through the same actions as the web page's; the answers come back here.
    fun ha(body: JSONObject) {
        haSaid = "Asking Home Assistant..."
        scope.launch {
            haSaid = try {
                // `haChange` returns the config to store and a message; a null config leaves the
                // stored one as it is.
                val (next, said) = withContext(Dispatchers.IO) { haChange(store.homeAssistant, body) }
                next?.let { store.saveHomeAssistant(it) }
                // After every action the list is reloaded while still connected, and emptied
                // otherwise, for example after Forget.
                things = if (store.homeAssistant.connected) withContext(Dispatchers.IO) { HomeAssistant.everything(store.homeAssistant) } else emptyList()
                said
            } catch (e: HaException) {
                e.message ?: ""
            }
        }
    }
    TextEntry(haUrl, { haUrl = it.take(200) }, "Address, such as http://homeassistant.local:8123", row)
    TextEntry(haToken, { haToken = it.take(600) }, "Long-lived access token", row, secret = true)
    ActionButton("Connect") { ha(JSONObject().put("do", "save").put("url", haUrl).put("token", haToken)) }
    if (haSaid.isNotEmpty()) Text(haSaid, color = Skin.ink, fontSize = 17.sp)
    val haConfig = store.homeAssistant
    if (haConfig.connected) {
        // Keyed on the URL, so the list loads when the group first shows as connected and again
        // when the address changes, not on every recomposition.
        LaunchedEffect(haConfig.url) {
            try {
                things = withContext(Dispatchers.IO) { HomeAssistant.everything(haConfig) }
            } catch (e: HaException) {
                haSaid = e.message ?: ""
            }
        }
        // Each press sends the whole new id list with one id added or removed. With [a, b] picked,
        // pressing b sends [a].
        val picked = haConfig.picked.map { it.id }
        things.forEach { thing ->
            val shown = thing.id in picked
            SettingRow(thing.icon + "  " + thing.name, if (shown) "✓ Shown" else "Not shown", row, HaEntity.kindName(thing.domain)) {
                ha(JSONObject().put("do", "pick").put("ids", JSONArray(if (shown) picked - thing.id else picked + thing.id)))
            }
        }
        SettingRow("Forget Home Assistant", null, row) { ha(JSONObject().put("do", "forget")) }
    }

    SettingsHeading("CINEMA MODE")
    val cinema = store.cinema
    // Only lights that `CinemaChoice.dimmable` keeps from `pcPlayerLights` can be chosen to dim.
    val dimmable = CinemaChoice.dimmable(pcPlayerLights(store))
    if (dimmable.isEmpty()) Text("Add a Tapo light or show a Home Assistant light first.", color = Skin.soft, fontSize = 15.sp)
    dimmable.forEach { light ->
        val chosen = light.id in cinema.lights
        SettingRow(light.name, if (chosen) "✓ Dims for films" else "Stays as it is", row) {
            // Pressing a row flips its id in or out of `cinema.lights`.
            store.cinema = cinema.copy(lights = if (chosen) cinema.lights - light.id else cinema.lights + light.id)
        }
    }
    // Each press replaces the level with what `cycle` gives from `CinemaChoice.LEVELS`; the
    // minutes row below works the same way on `MINUTES`.
    SettingRow("Dim to", "${cinema.level}%", row) { store.cinema = cinema.copy(level = CinemaChoice.LEVELS.cycle(cinema.level)) }
    SettingRow("The lights come back", "${cinema.minutes} min before the end", row) {
        store.cinema = cinema.copy(minutes = CinemaChoice.MINUTES.cycle(cinema.minutes))
    }
    var cinemaSaid by remember { mutableStateOf("") }
    ActionButton("Try it") {
        cinemaSaid = "Dimming..."
        // `invokeLater` moves the state change onto the Swing event thread, whatever thread the
        // callback arrives on.
        CinemaPc.tryIt(model) { said -> SwingUtilities.invokeLater { cinemaSaid = said } }
    }
    if (cinemaSaid.isNotEmpty()) Text(cinemaSaid, color = Skin.ink, fontSize = 17.sp)

    SettingsHeading("THE PLAYER'S LIGHT BUTTON")
    val lights = pcPlayerLights(store)
    val choices = PlayerLight.choices(lights)
    // A local copy of the choice, set again from the store after each press so the row redraws.
    var playerLight by remember { mutableStateOf(PlayerLight.chosen(store.playerLight, lights)) }
    SettingRow("The light button switches", choices.firstOrNull { it.id == playerLight }?.name ?: "Nothing", row) {
        // With no choices the press does nothing, and the row reads "Nothing".
        if (choices.isNotEmpty()) {
            // An empty string stands in for "none chosen" when cycling.
            store.playerLight = choices.map { it.id }.cycle(playerLight.orEmpty())
            playerLight = store.playerLight
        }
    }
}
