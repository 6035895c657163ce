/*
 * Builds the Free TV settings page, with the Plex sign-in panel below it, from the Free TV config
 * saved in the store. Each row's click saves a change through a helper such as switchList,
 * removePlaylist, hideCategories or switchService. One remembered busy flag is shared by the
 * playlist adders and the guide adders. Each adder sets it before it launches its coroutine, and
 * while it is true the add buttons are disabled and taps on suggested guides are ignored. Small
 * remembered strings hold each adder's message. The Plex panel keeps its own typed server address
 * and polls PlexLink twice a second.
 */
package controly

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Settings › Free TV: the community lists, own playlists by link or from a file, the groups to
 * leave out, the TV guides (suggested or by link), the streaming apps on the page, and the Plex
 * sign-in.
 */
@Composable
fun FreeTvSettings(model: AppModel) {
    val store = model.store
    // A snapshot taken at composition that every click lambda below captures, so a toggle such as
    // list.id !in config.lists works out the new state from the value the row is showing.
    val config = store.freeTv
    val scope = rememberCoroutineScope()
    val row = Modifier.fillMaxWidth()
    // Shared by both playlist adders and both guide adders, so only one fetch is started from this
    // page at a time.
    val busy = remember { mutableStateOf(false) }

    Text(FREE_TV_NOTICE, color = Skin.soft, fontSize = 15.sp)
    Text(TV_LICENCE_NOTE, color = Skin.soft, fontSize = 15.sp)
    SettingsHeading("CHANNEL LISTS")
    communityLists.forEach { list ->
        SettingRow(list.name, onOff(list.id in config.lists), row, list.about) { switchList(model, list.id, list.id !in config.lists) }
    }
    SettingRow("Leave out adult channels", onOff(config.children), row) {
        // The flag is flipped on a copy of the snapshot and saved; model.freeTv is then told to
        // forget what it loaded, the same step hideCategories takes after changing the hidden
        // groups.
        store.saveFreeTv(config.copy(children = !config.children))
        model.freeTv.forgetLoaded()
    }

    SettingsHeading("YOUR PLAYLISTS")
    config.own.forEach { own ->
        SettingRow(own.name, "Remove", row, if (own.fromFile) "From a file" else own.link) { removePlaylist(model, own.id) }
    }
    // The name is shared by both adders, so whichever button is pressed uses the name typed here.
    val name = remember { mutableStateOf("") }
    val link = remember { mutableStateOf("") }
    val path = remember { mutableStateOf("") }
    val playlistSaid = remember { mutableStateOf("") }
    TextEntry(name.value, { name.value = it.take(60) }, "Playlist name", row)
    // Capped at 2000 characters, the same bound guideRefusal puts on guide links.
    TextEntry(link.value, { link.value = it.take(2000) }, "Playlist web address (.m3u)", row)
    ActionButton("Add from the address", enabled = !busy.value) {
        val address = link.value.trim()
        // The address is trimmed before the check; a rejected address only sets the message and
        // leaves busy false, so the buttons stay enabled.
        if (!isWebAddress(address)) {
            playlistSaid.value = "That isn't a web address."
        } else {
            busy.value = true
            // The MutableState holders are passed rather than their values, so the coroutine can
            // write to the fields, the message and busy after this click has returned.
            scope.launch { addPlaylistFromChannels(address, model, name, link, playlistSaid, busy) }
        }
    }
    TextEntry(path.value, { path.value = it.take(500) }, "Or a playlist file on this PC", row)
    ActionButton("Add the file", enabled = !busy.value) {
        busy.value = true
        // Nothing is checked here: the trimmed path goes straight into File, so an empty entry
        // becomes File("").
        scope.launch { addPlaylistFromFile(model, File(path.value.trim()), name, playlistSaid, busy) }
    }
    if (playlistSaid.value.isNotEmpty()) Text(playlistSaid.value, color = Skin.ink, fontSize = 17.sp)

    SettingsHeading("GROUPS")
    // Null until asked for, so the lists are not read just by opening the page; once filled, the
    // asking row disappears for as long as this state is remembered.
    var groups by remember { mutableStateOf<List<String>?>(null) }
    if (groups == null) {
        SettingRow("Choose groups to leave out", null, row, "Reads the lists now") {
            val country = store.prefs.radioCountry
            // freeCategories runs on Dispatchers.IO, and the result is assigned back on the
            // composition's scope.
            scope.launch { groups = withContext(Dispatchers.IO) { freeCategories(model, config, country) } }
        }
    }
    groups?.forEach { group ->
        SettingRow(group, if (group in config.hidden) "Hidden" else "Shown", row) {
            // Flips one group: with hidden = {News}, tapping News saves {}, and tapping Sport then
            // saves {Sport}.
            hideCategories(model, if (group in config.hidden) config.hidden - group else config.hidden + group)
        }
    }

    SettingsHeading("TV GUIDES")
    Text(GUIDE_LIST_NOTICE, color = Skin.soft, fontSize = 15.sp)
    config.guides.forEach { guide ->
        SettingRow(guide.shownAs, "Remove", row) { removeGuide(model, guide.id) }
    }
    val guideLink = remember { mutableStateOf("") }
    val guideSaid = remember { mutableStateOf("") }
    // Only suggestions whose link isn't already among the guides are listed, so an added guide
    // drops out of this list.
    suggestedGuides(store.prefs.radioCountry).filter { offered -> config.guides.none { it.link == offered.link } }.forEach { offered ->
        SettingRow(offered.label, "Add", row, offered.says) {
            // The refusal is checked before busy, so a refusal such as the guide limit is shown
            // even while another fetch runs.
            val refusal = guideRefusal(model, offered.link)
            if (refusal != null) guideSaid.value = refusal
            else if (!busy.value) {
                busy.value = true
                guideSaid.value = "Fetching the guide..."
                scope.launch { addFreeGuide(offered, model, guideSaid, busy) }
            }
        }
    }
    TextEntry(guideLink.value, { guideLink.value = it.take(2000) }, "Guide web address (XMLTV)", row)
    ActionButton("Add the guide", enabled = !busy.value) {
        val address = guideLink.value.trim()
        val refusal = guideRefusal(model, address)
        if (refusal != null) guideSaid.value = refusal
        else {
            busy.value = true
            guideSaid.value = "Fetching the guide..."
            scope.launch { addGuideLink(address, model, guideLink, guideSaid, busy) }
        }
    }
    if (guideSaid.value.isNotEmpty()) Text(guideSaid.value, color = Skin.ink, fontSize = 17.sp)

    SettingsHeading("APPS")
    streamingServices.forEach { service ->
        SettingRow(service.icon + "  " + service.name, onOff(service.id in config.services), row, service.cost) {
            switchService(model, service.id, service.id !in config.services)
        }
    }

    PlexPanel(model)
}

/** The Plex sign-in: the server's address, a link code from plex.tv, the test and disconnecting. */
@Composable
private fun PlexPanel(model: AppModel) {
    val store = model.store
    // Read at composition; the Linked or Not linked text and the Disconnect button both go by this
    // token.
    val saved = getPlex(store)
    val row = Modifier.fillMaxWidth()
    val scope = rememberCoroutineScope()
    // Seeded once from the saved server; remember has no key, so later saves don't overwrite what
    // is being typed.
    var server by remember { mutableStateOf(saved.server) }
    val result = remember { mutableStateOf("") }
    var linking by remember { mutableStateOf("") }
    // PlexLink works on its own thread; what it says is looked at twice a second.
    LaunchedEffect(Unit) {
        // The loop ends only when the panel leaves composition and LaunchedEffect cancels it at
        // the delay.
        while (true) {
            // Empty parts are dropped: a status S with code K shows "S   Code: K", a status with
            // no code shows only S, and with both empty the line is hidden.
            linking = listOf(PlexLink.status, PlexLink.code.takeIf { it.isNotEmpty() }?.let { "Code: $it" }.orEmpty()).filter { it.isNotEmpty() }.joinToString("   ")
            delay(500)
        }
    }
    SettingsHeading("PLEX")
    Text(if (saved.token.isEmpty()) "Not linked to Plex." else "Linked to Plex.", color = Skin.ink, fontSize = 17.sp)
    TextEntry(server, { server = it.take(300) }, "Plex server address, e.g. http://192.168.1.20:32400", row)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        ActionButton("Save and test") {
            // The store is read again, not saved, so a token PlexLink has stored since composition
            // is kept; only the server comes from the entry.
            val now = getPlex(store)
            val config = PlexConfig(server.trim(), now.token, now.clientId)
            savePlex(store, config)
            result.value = "Testing..."
            scope.launch { plexPanelSaveCoroutine(config, result) }
        }
        ActionButton("Link with a code") { PlexLink.start(store) }
        if (saved.token.isNotEmpty()) ActionButton("Disconnect") {
            // Clears the server and the token but keeps the client id.
            savePlex(store, PlexConfig("", "", saved.clientId))
            server = ""
            result.value = "Disconnected."
        }
    }
    if (linking.isNotEmpty()) Text(linking, color = Skin.ink, fontSize = 17.sp)
    if (result.value.isNotEmpty()) Text(result.value, color = Skin.ink, fontSize = 17.sp)
}
