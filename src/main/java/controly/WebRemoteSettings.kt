package controly

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

/**
 * Settings › Web Remote: the browser page's server on or off, the addresses a phone in the house
 * opens, its port, and why it isn't running when it can't.
 */
@Composable
fun WebRemoteSettings(model: AppModel, web: WebRemote) {
    val store = model.store
    val prefs = store.prefs
    val row = Modifier.fillMaxWidth()

    SettingsHeading("BROWSER PAGE")
    SettingRow("Web remote", onOff(prefs.webRemote), row, "Phones and tablets in the house steer the TV from a browser") {
        store.savePrefs(prefs.copy(webRemote = !prefs.webRemote))
        // The page asks for the main PIN, so without one it stays down until a PIN is set.
        if (prefs.webRemote) web.stop() else if (store.hasPin) web.start()
    }
    if (!store.hasPin) Text("Set a main PIN first: the page asks for it.", color = Skin.accent, fontSize = 17.sp)
    web.problem?.let { Text(it, color = Skin.accent, fontSize = 17.sp) }
    if (web.running) {
        Text("On a phone in the house, open:", color = Skin.ink, fontSize = 17.sp)
        web.addresses().ifEmpty { listOf("http://localhost:${web.port}") }
            .forEach { Text(it, color = Skin.heading, fontSize = 20.sp) }
    }

    SettingsHeading("PORT")
    var port by remember { mutableStateOf(prefs.webPort.toString()) }
    var said by remember { mutableStateOf("") }
    TextEntry(port, { port = it.filter(Char::isDigit).take(5) }, "Port", row)
    ActionButton("Use this port") { said = web.changePort(port.toIntOrNull() ?: 0) ?: "Saved." }
    if (said.isNotEmpty()) Text(said, color = Skin.ink, fontSize = 17.sp)
}
