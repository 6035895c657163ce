/*
 * Opens and draws the light switches. Each Tapo device's last reading is kept in a map keyed by
 * device id. Reads and switches run on the IO dispatcher and write a LightRow back into that map,
 * which redraws the row. Home Assistant entities come from one HaLive per ha value, refreshed
 * every ten seconds while the panel stays in composition.
 */
package controly

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Opens the light switches over whatever is showing. */
fun showLights(model: AppModel) = model.show { LightsPanel(model) }

/**
 * The light switches: each Tapo light with its state, switched by OK and dimmed or brightened
 * beside it, then the things picked from Home Assistant, read again now and then while open.
 */
@Composable
fun LightsPanel(model: AppModel) {
    val store = model.store
    val tapo = store.tapo
    val ha = store.homeAssistant
    val scope = rememberCoroutineScope()
    // No entry means the device hasn't been read yet ("..."); an entry with a null state means the
    // last read failed ("Not answering").
    val rows = remember { mutableStateMapOf<String, LightRow>() }
    // A failed read still writes a row, with a null state and the described error, so the row
    // never stays at "...".
    suspend fun read(device: TapoDevice) {
        rows[device.id] = withContext(Dispatchers.IO) {
            try {
                LightRow(Tapo.state(device.host, tapo.email, tapo.password))
            } catch (e: Exception) {
                LightRow(null, Tapo.describe(e))
            }
        }
    }
    // A null on or brightness is passed through to Tapo.set. A failure keeps the last known state
    // and adds the error; a success reads the device again, so the row shows what the light
    // reports.
    fun set(device: TapoDevice, on: Boolean?, brightness: Int?) {
        scope.launch {
            val failed = withContext(Dispatchers.IO) {
                runCatching { Tapo.set(device.host, tapo.email, tapo.password, on, brightness) }.exceptionOrNull()
            }
            // Only an Exception counts as a failure here. A null result takes the read-again path.
            if (failed is Exception) rows[device.id] = LightRow(rows[device.id]?.state, Tapo.describe(failed)) else read(device)
        }
    }
    // Runs once when the panel opens and reads the devices one after another, not in parallel.
    LaunchedEffect(Unit) { tapo.devices.forEach { read(it) } }
    val row = Modifier.fillMaxWidth()
    Panel(680.dp) {
        PanelTitle("Lights")
        if (tapo.devices.isEmpty() && !ha.ready) {
            Text("No lights yet: add them in Settings › Smart home.", color = Skin.ink, fontSize = 17.sp)
        }
        tapo.devices.forEach { device ->
            val now = rows[device.id]
            val state = now?.state
            val shown = when {
                state == null -> if (now == null) "..." else "Not answering"
                state.on -> "On, ${state.brightness}%"
                else -> "Off"
            }
            // An unknown state counts as off, so OK on a light that isn't answering asks it to
            // turn on.
            SettingRow("💡  " + device.name, shown, row, now?.error) { set(device, !(state?.on ?: false), null) }
            // Shown only for a light that is on. For example, 60% with Brighter asks for 80 and
            // with Dimmer asks for 40.
            if (state?.on == true) Dimmer { step -> set(device, null, state.brightness + step) }
        }
        if (ha.ready) {
            // Keyed on ha, so new Home Assistant settings get a new HaLive.
            val live = remember(ha) { HaLive(ha, scope) }
            // The loop ends when the panel leaves composition or live changes.
            LaunchedEffect(live) {
                while (true) {
                    live.refresh()
                    delay(10_000)
                }
            }
            SettingsHeading("HOME ASSISTANT")
            val items = live.items
            // No items and no problem means the first answer hasn't arrived yet.
            if (items == null && live.problem.isEmpty()) Text("Asking Home Assistant...", color = Skin.soft, fontSize = 15.sp)
            items.orEmpty().forEach { entity ->
                SettingRow(entity.icon + "  " + entity.name, entity.shown, row) { live.press(entity) }
                // The new level is held between 1 and 100. For example, 90+20 becomes 100 and
                // 10−20 becomes 1, so dimming never turns the light off.
                if (entity.dims && entity.isOn) Dimmer { step -> live.change(entity, true, (entity.brightness!! + step).coerceIn(1, 100)) }
            }
            if (live.problem.isNotEmpty()) Text(live.problem, color = Skin.ink, fontSize = 16.sp)
        }
    }
}

/** Dimmer and brighter, by a fifth of the way each press. */
@Composable
private fun Dimmer(change: (Int) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        ActionButton("− Dimmer") { change(-20) }
        ActionButton("+ Brighter") { change(20) }
    }
}
