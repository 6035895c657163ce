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
import java.util.Date

/**
 * Settings › Web Remote: the browser page's server on or off, the addresses a phone in the house
 * opens, its port, and why it isn't running when it can't; then access from outside the home: its
 * two-step sign-in set up with an authenticator app, on or off, how its hostname, router and
 * certificate stand, and the latest sign-ins from outside.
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

    SettingsHeading("FROM OUTSIDE THE HOME")
    val remote = store.remote
    val access = model.remote
    var code by remember { mutableStateOf("") }
    var told by remember { mutableStateOf("") }
    if (remote.totpPending.isEmpty()) {
        Text(if (remote.twoStepSetUp) "Two-step sign-in is set up." else "From outside, the page asks for the PIN and a code from an authenticator app.", color = Skin.ink, fontSize = 17.sp)
        ActionButton(if (remote.twoStepSetUp) "Set up two-step sign-in again" else "Set up two-step sign-in") {
            store.saveRemote(remote.copy(totpPending = Totp.newSecret()))
            told = ""
        }
    } else {
        Text("Scan this with an authenticator app, then type the code it shows:", color = Skin.ink, fontSize = 17.sp)
        QrCode(Totp.link(remote.totpPending, remote.host.ifEmpty { "Web remote" }))
        Text("Or type this key into the app: " + remote.totpPending.chunked(4).joinToString(" "), color = Skin.heading, fontSize = 17.sp)
        TextEntry(code, { code = it.filter(Char::isDigit).take(6) }, "Code", row)
        ActionButton("Confirm the code") {
            // The pending secret counts only once a code from it has been typed back.
            val step = Totp.matching(remote.totpPending, code, 0)
            told = if (step == null) "That code isn't right. Codes change every 30 seconds." else {
                store.saveRemote(remote.copy(totpSecret = remote.totpPending, totpPending = "", totpLast = step))
                ""
            }
            code = ""
        }
    }
    if (told.isNotEmpty()) Text(told, color = Skin.accent, fontSize = 17.sp)
    SettingRow("Access from outside", onOff(remote.enabled), row,
        if (isHostname(remote.host)) "https://${remote.host}:${remote.port}/" else "Choose the hostname on the web remote's PC page, remote") {
        if (!remote.enabled && !remote.twoStepSetUp) told = "Set up two-step sign-in first."
        else {
            store.saveRemote(remote.copy(enabled = !remote.enabled))
            access?.apply(model.work)
            if (remote.enabled && remote.ddns.upnp) access?.closeRouter(model.work)
        }
    }
    if (remote.enabled && access != null) {
        listOf(access.hostnameStatus, access.routerStatus, access.certificateStatus).filter { it.isNotBlank() }
            .forEach { Text(it, color = Skin.ink, fontSize = 17.sp) }
        if (web.secureRunning) Text("The outside page is on.", color = Skin.heading, fontSize = 17.sp)
        ActionButton(if (access.working) "Checking..." else "Check now") { access.tryNow(model.work) }
    }
    val signIns = SignIns.list(store).take(10)
    if (signIns.isNotEmpty()) {
        SettingsHeading("SIGN-INS FROM OUTSIDE")
        signIns.forEach {
            Text("${ukFormat("d MMM HH:mm", Date(it.time))}  ${it.ip}  ${it.note}", color = if (it.ok) Skin.ink else Skin.accent, fontSize = 15.sp)
        }
    }
}
