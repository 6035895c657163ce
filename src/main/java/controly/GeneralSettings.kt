/*
 * Builds the General settings page from prefs read once per composition, saving each change as a
 * copy of the prefs through store.savePrefs. Several rows step through fixed choices with cycle.
 * The weather search keeps the typed town, the places found and a message in remembered state. It
 * fills them from WeatherRepository.search in a coroutine and saves the chosen place's name and
 * coordinates. The same message line also reports the news-link save.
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
import java.io.File
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Settings › General: the look (colours, background picture, screen saver and its photos), the
 * clock, the place the weather is for, found by name, and the news ticker.
 */
@Composable
fun GeneralSettings(model: AppModel) {
    val store = model.store
    val prefs = store.prefs
    val row = Modifier.fillMaxWidth()
    val scope = rememberCoroutineScope()
    var town by remember { mutableStateOf("") }
    var found by remember { mutableStateOf(emptyList<PlaceResult>()) }
    var said by remember { mutableStateOf("") }

    SettingsHeading("LOOK")
    SettingRow("Colours", skins.firstOrNull { it.id == prefs.skin }?.name, row) {
        // Steps to the skin id that cycle gives after the current one, in the order of skins.
        store.savePrefs(prefs.copy(skin = skins.map { it.id }.cycle(prefs.skin)))
    }
    // Shows only the file name, so C:\Pics\sea.jpg reads sea.jpg; a blank pref reads None, and a
    // path with no name part is shown whole.
    SettingRow("Background picture", prefs.backgroundPicture.ifBlank { "None" }.let { File(it).name.ifBlank { it } }, row) {
        // Copies store.prefs when the picker answers, not the captured prefs, so a change saved
        // while the picker was open isn't overwritten.
        Pictures.choosePicture(model) { store.savePrefs(store.prefs.copy(backgroundPicture = it.path)) }
    }
    if (prefs.backgroundPicture.isNotBlank()) SettingRow("No background picture", null, row) {
        store.savePrefs(prefs.copy(backgroundPicture = ""))
    }
    SettingRow("Screen saver after", if (prefs.saverMinutes == 0) "Never" else "${prefs.saverMinutes} minutes", row) {
        // Steps through 0, 5, 10, 15, 30 and 60 minutes, where 0 is shown as Never.
        store.savePrefs(prefs.copy(saverMinutes = listOf(0, 5, 10, 15, 30, 60).cycle(prefs.saverMinutes)))
    }
    SettingRow("Screen saver photos", prefs.photoFolder.ifBlank { "Your Pictures folder" }, row) {
        Pictures.chooseFolder(model, prefs.photoFolder) { store.savePrefs(store.prefs.copy(photoFolder = it.path)) }
    }
    SettingRow("Photo memories", onOff(prefs.photoMemories), row, "Shows when a photo was taken, years ago today") {
        store.savePrefs(prefs.copy(photoMemories = !prefs.photoMemories))
    }

    SettingsHeading("CLOCK")
    SettingRow("24-hour clock", onOff(prefs.use24Hour), row) { store.savePrefs(prefs.copy(use24Hour = !prefs.use24Hour)) }

    SettingsHeading("WEATHER")
    Text("The weather is for ${prefs.weatherPlace}.", color = Skin.ink, fontSize = 17.sp)
    TextEntry(town, { town = it.take(60) }, "Town", row)
    ActionButton("Find it") {
        // The text is copied at the click, so typing during the search doesn't change what is
        // searched.
        val query = town
        scope.launch {
            val places = WeatherRepository.search(query)
            found = places.orEmpty()
            // A null answer means the search failed, and an empty list means it worked but found
            // nothing; a hit clears the message.
            said = when {
                places == null -> "The list of places can't be read."
                places.isEmpty() -> "No place by that name."
                else -> ""
            }
        }
    }
    if (said.isNotEmpty()) Text(said, color = Skin.soft, fontSize = 16.sp)
    found.forEach { place ->
        val chosen = prefs.weatherPlace == place.name && prefs.weatherLatitude == place.latitude
        SettingRow(place.name, if (chosen) "✓" else null, row, listOf(place.region, place.country).filter { it.isNotEmpty() }.joinToString(", ")) {
            store.savePrefs(store.prefs.copy(weatherPlace = place.name, weatherLatitude = place.latitude, weatherLongitude = place.longitude))
        }
    }

    SettingsHeading("NEWS")
    SettingRow("News ticker on Home", onOff(prefs.newsTicker), row, News.NOTE) { store.savePrefs(prefs.copy(newsTicker = !prefs.newsTicker)) }
    SettingRow("News from", News.name(prefs.newsCountry, Locale.getDefault().country), row) {
        store.savePrefs(prefs.copy(newsCountry = News.choices.cycle(prefs.newsCountry)))
    }
    if (prefs.newsCountry == News.OWN) {
        // Seeded from the saved feed and remembered only while own-feed mode is chosen.
        var link by remember { mutableStateOf(prefs.newsFeed) }
        TextEntry(link, { link = it.take(300) }, "Your news feed link", row)
        ActionButton("Save the link") {
            val clean = News.cleanLink(link)
            if (clean.isNotEmpty()) store.savePrefs(store.prefs.copy(newsFeed = clean))
            // An empty result from cleanLink means the link is refused and nothing is saved; the
            // message shares its line with the weather search.
            said = if (clean.isEmpty()) "That link can't be used." else "Saved."
        }
    }
    Text(News.PRIVACY, color = Skin.soft, fontSize = 14.sp)
}
