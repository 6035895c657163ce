/*
 * Builds the About page of settings as a run of headed sections, each drawn straight from state
 * held in the composition. The licence and report buttons launch coroutines in the page's scope,
 * and one shared `busy` flag turns those buttons off while one of them is running. The messages
 * come back through small state holders (`said`, `sent`) that the page shows when they are not
 * empty. The crash list is read from `CrashLog.files` once per value of a counter, so clearing the
 * logs bumps the counter to make it read again. The licence texts open as a chain of popups, one
 * piece each.
 */
package controly

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Settings › About: the licence (where it stands, a code from the purchase email, removing it, a
 * look for a purchase, where to buy), the daily check-in, a problem report with its preview, the
 * crash logs kept on this PC, the health check, and the privacy and licence texts.
 */
@Composable
fun AboutSettings(model: AppModel, core: LicenceCore = Licence.core) {
    // One full-width modifier, shared by every entry and row below.
    val row = Modifier.fillMaxWidth()
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }

    SettingsHeading("LICENCE")
    Text(core.summary() + ".", color = Skin.ink, fontSize = 17.sp)
    val code = remember { mutableStateOf("") }
    val said = remember { mutableStateOf("") }
    // Input past 64 characters is cut off as it is typed.
    TextEntry(code.value, { code.value = it.take(64) }, "Licence code from your email", row)
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        ActionButton("Use this code", enabled = !busy.value && code.value.isNotBlank()) {
            busy.value = true
            // `busy` is set before the launch so the button turns off at once. `activateLicence`
            // gets the code, message and busy holders themselves, and nothing on this page sets
            // `busy` back after it.
            scope.launch { activateLicence(core, code, said, busy) }
        }
        ActionButton("I've bought one", enabled = !busy.value) {
            scope.launch {
                // The purchase check runs on the IO dispatcher and leaves `busy` alone, so the
                // other buttons stay usable while it waits.
                val bought = withContext(Dispatchers.IO) { checkLicencePurchase(core) }
                said.value = if (bought) "Unlocked. Thank you." else "No purchase for this PC has arrived yet."
            }
        }
        // Shown only while `core.licensed` is true when the page is drawn.
        if (core.licensed) ActionButton("Remove it from this PC", enabled = !busy.value) {
            busy.value = true
            scope.launch { removeLicence(core, said, busy) }
        }
    }
    if (said.value.isNotEmpty()) Text(said.value, color = Skin.accent, fontSize = 16.sp)
    Text("Buy a licence at ${core.buyUrl}", color = Skin.soft, fontSize = 15.sp)

    SettingsHeading("DAILY CHECK-IN")
    SettingRow("Daily check-in", onOff(model.checkIn.on), row, CHECK_IN_ABOUT) { model.checkIn.switch(!model.checkIn.on) }

    SettingsHeading("REPORT A PROBLEM")
    val note = remember { mutableStateOf("") }
    val sent = remember { mutableStateOf("") }
    TextEntry(note.value, { note.value = it.take(1000) }, "What went wrong?", row)
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Previews the note as it stands now, without sending anything.
        ActionButton("See what is sent") { showResult(model, "The report", true, ProblemReport.preview(note.value)) }
        ActionButton("Send", enabled = !busy.value) {
            busy.value = true
            sent.value = "Sending…"
            scope.launch {
                // `send` returns null on success, otherwise the text to show in place of the
                // thanks.
                val problem = withContext(Dispatchers.IO) { ProblemReport.send(note.value) }
                sent.value = problem ?: "Sent. Thank you."
                // The note is kept after a failure, so the same report can be sent again.
                if (problem == null) note.value = ""
                busy.value = false
            }
        }
    }
    if (sent.value.isNotEmpty()) Text(sent.value, color = Skin.accent, fontSize = 16.sp)

    SettingsHeading("CRASH LOGS")
    val crashesSeen = remember { mutableStateOf(0) }
    // `crashesSeen` is used only as the key here. Clearing takes it from 0 to 1, which makes
    // `list()` run again and, with no logs left, show "No crashes are recorded."
    val crashes = remember(crashesSeen.value) { CrashLog.files.list() }
    if (crashes.isEmpty()) Text("No crashes are recorded.", color = Skin.soft, fontSize = 16.sp)
    crashes.forEach { crash ->
        SettingRow(ukFormat("EEE d MMM HH:mm", Date(crash.time)), null, row, crash.summary.take(120)) {
            // The popup shows at most the first 4000 characters of the log.
            showResult(model, "Crash log", true, crash.text.take(4000))
        }
    }
    if (crashes.isNotEmpty()) ActionButton("Clear the crash logs") {
        CrashLog.files.clear()
        crashesSeen.value++
    }

    SettingsHeading("HEALTH CHECK")
    HealthCheckRows(model)

    SettingsHeading("PRIVACY")
    AboutText.privacy.forEach { Text(it, color = Skin.ink, fontSize = 15.sp, modifier = Modifier.width(760.dp)) }

    SettingsHeading("LICENCES")
    AboutText.licences.forEach { Text(it, color = Skin.soft, fontSize = 15.sp) }
    SettingRow("Read the licence texts", null, row) { showLicences(model, AboutText.licencePieces(), 0) }
}

/** The bundled licence texts, a piece a popup, with Next to go on. */
private fun showLicences(model: AppModel, pieces: List<String>, at: Int) {
    // With no pieces there is nothing to page through, so a single result popup says so and the
    // function stops.
    if (pieces.isEmpty()) return showResult(model, "Licence texts", false, "The licence texts are missing from this copy.")
    model.show {
        Panel(820.dp) {
            // The counter is 1-based: at = 0 of 3 pieces reads "1/3".
            PanelTitle("Licence texts  ${at + 1}/${pieces.size}")
            Text(pieces[at], color = Skin.ink, fontSize = 14.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Next appears only while another piece follows. It closes this popup, then calls
                // this function again with the next index.
                if (at + 1 < pieces.size) ActionButton("Next") {
                    model.closePopup()
                    showLicences(model, pieces, at + 1)
                }
                ActionButton("Close") { model.closePopup() }
            }
        }
    }
}
