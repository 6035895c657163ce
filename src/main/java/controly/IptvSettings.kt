/*
 * Builds the IPTV settings page over the shared AppModel. The login fields keep their own edits in
 * remembered state, seeded from the saved config. Only "Save and check" writes them to the store,
 * switches the library to the new login and then checks the account on a coroutine, putting the
 * result in a status line. There is one refresh row per IptvRefresh entry; each asks the model to
 * fetch that data again and posts its notice. The other rows read the saved prefs and save a copy
 * with one field cycled or flipped.
 */
package controly

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Settings › IPTV: the provider's address and login with the account check, the refresh of the
 * catalogue, guide and logos, and how films and episodes play (sound and subtitle languages,
 * picking up where you stopped, the next episode).
 */
@Composable
fun IptvSettings(model: AppModel) {
    val store = model.store
    val saved = store.iptv
    // These are remembered once from the saved config, so later changes to the store do not
    // overwrite what is being typed. Nothing typed is kept until the button is pressed.
    var server by remember { mutableStateOf(saved.server) }
    var user by remember { mutableStateOf(saved.username) }
    var password by remember { mutableStateOf(saved.password) }
    var status by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val row = Modifier.fillMaxWidth()
    val prefs = store.prefs

    SettingsHeading("LOGIN")
    // The callbacks cut the address to 300 characters and the user name and password to 120 each,
    // however much is typed or pasted.
    TextEntry(server, { server = it.take(300) }, "TV server address", row)
    TextEntry(user, { user = it.take(120) }, "User name", row)
    TextEntry(password, { password = it.take(120) }, "Password", row, secret = true)
    ActionButton("Save and check") {
        val config = IptvConfig(server, user, password)
        // The config is saved before the library is switched, so forLogin gets the value just
        // stored, read back through store.iptv.
        store.saveIptv(config)
        // Another login must never show the last one's channels.
        model.library.forLogin(store.iptv)
        status = "Checking..."
        // The check runs in this composable's scope. Whatever string checkAccount returns replaces
        // "Checking...", and any exception becomes its IptvException message or the fixed line
        // below.
        scope.launch {
            status = try {
                model.client.checkAccount()
            } catch (e: Exception) {
                // A malformed address fails before any request, with no message of ours.
                (e as? IptvException)?.message ?: "That server address can't be used."
            }
        }
    }
    if (status.isNotEmpty()) Text(status, color = Skin.ink, fontSize = 17.sp)

    SettingsHeading("FETCH AGAIN")
    IptvRefresh.entries.forEach { what ->
        SettingRow(what.title, null, row) {
            model.refreshIptv(what)
            model.notice = what.done
        }
    }
    // Each tap saves the next value of Choices.catalogHours after the current one, and the row
    // shows it through Choices.catalogName.
    SettingRow("Fetch the channel list", Choices.catalogName(prefs.iptvCatalogRefreshHours), row) {
        store.savePrefs(prefs.copy(iptvCatalogRefreshHours = Choices.catalogHours.cycle(prefs.iptvCatalogRefreshHours)))
    }

    SettingsHeading("SOUND AND SUBTITLES")
    SettingRow("Sound language", PlayLanguages.soundName(prefs.audioLanguage), row, "Used when a film or channel offers it") {
        store.savePrefs(prefs.copy(audioLanguage = PlayLanguages.choices.cycle(prefs.audioLanguage)))
    }
    SettingRow("Subtitles", PlayLanguages.subtitleName(prefs.subtitleLanguage), row) {
        store.savePrefs(prefs.copy(subtitleLanguage = PlayLanguages.choices.cycle(prefs.subtitleLanguage)))
    }
    SettingRow("Carry on where I stopped", onOff(prefs.rememberPlace), row, "Films and episodes start again from where you left them") {
        store.savePrefs(prefs.copy(rememberPlace = !prefs.rememberPlace))
    }
    SettingRow("Play the next episode by itself", onOff(prefs.autoPlayNext), row) {
        store.savePrefs(prefs.copy(autoPlayNext = !prefs.autoPlayNext))
    }
}
