/*
 * Draws Settings › Mobile App. The pairing block appears only when a main PIN is set and the phone
 * listener has a port; otherwise a line says which to set up first. The pairing code lives in
 * local state, so it is gone once this leaves composition. Each press asks pairCode.show for a new
 * one. Paired phones follow, each removable by id, then the mirroring and live-view switches.
 */
package controly

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Settings › Mobile App: a pairing code for the Controly Remote app with the security code it
 * checks the PC by, the paired phones (each removable), and whether phones may mirror to the TV
 * and see its screen.
 */
@Composable
fun MobileAppSettings(model: AppModel, web: WebRemote) {
    val store = model.store
    val row = Modifier.fillMaxWidth()

    SettingsHeading("PAIR A PHONE")
    var code by remember { mutableStateOf("") }
    when {
        // The PIN check comes first, so without a PIN the web remote message never shows.
        !store.hasPin -> Text("Set a main PIN first: pairing asks for it.", color = Skin.accent, fontSize = 17.sp)
        // The phone app's listener stands beside the web remote's.
        web.phonePort == 0 -> Text("Turn on the web remote first (Settings, Web Remote).", color = Skin.accent, fontSize = 17.sp)
        else -> {
            // Each press replaces the shown code with the new one from pairCode.show.
            ActionButton(if (code.isEmpty()) "Show a pairing code" else "Show a new code") { code = web.pairCode.show() }
            if (code.isNotEmpty()) {
                Text("In Controly Remote, enter this code (it works once, for 10 minutes):", color = Skin.ink, fontSize = 17.sp)
                Text(code, color = Skin.heading, fontSize = 40.sp, fontWeight = FontWeight.Bold)
                // Uses the first listed address. With none, it falls back to localhost on the web
                // remote's port.
                val page = web.addresses().firstOrNull() ?: "http://localhost:${web.port}"
                // The link carries the page, the code, the phone port and the PC's identity
                // fingerprint.
                Text("Or open: " + PhoneTls.pairLink(page, code, web.phonePort, web.identity.fingerprint), color = Skin.ink, fontSize = 15.sp)
            }
            // Shown even before a code is asked for. It comes from the same fingerprint the link
            // carries, so the user can compare it with the phone's.
            Text("Security code: " + PhoneTls.securityCode(web.identity.fingerprint), color = Skin.heading, fontSize = 20.sp)
            Text("The phone shows the same security code when it has found this PC.", color = Skin.ink, fontSize = 15.sp)
        }
    }

    SettingsHeading("PHONES")
    val phones = store.phones
    if (phones.isEmpty()) Text("No phones are paired.", color = Skin.ink, fontSize = 17.sp)
    phones.forEach { phone ->
        SettingRow(phone.name, "Remove", row) { store.phoneBook.remove(phone.id) }
    }

    SettingsHeading("WHAT PHONES MAY DO")
    MirroringSwitch(model, row)
    // OK flips the stored flag.
    SettingRow("See the TV's screen", onOff(store.liveView), row, "Paired phones see what the TV shows") {
        store.liveView = !store.liveView
    }
}
