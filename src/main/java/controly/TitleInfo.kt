/*
 * Opens a popup through model.show with a title's poster, facts, plot and action buttons. A
 * background effect keyed on the item id fills in the details in order: a film's movieInfo, then
 * the poster, then the age rating. Each value appears as it arrives. The buttons act on the shared
 * model and store: Episodes sets live.series, Play sets model.watching, the star and watch-later
 * buttons toggle store entries, and Download starts a Recorder job.
 */
package controly

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The information popup of a film or show: its poster and what the provider says of it, with
 * play (from where it was left) or its episodes, the favourite star, the watch-later mark and a
 * film's download.
 */
fun showTitleInfo(model: AppModel, kind: IptvKind, item: IptvItem) {
    val store = model.store
    val series = kind == IptvKind.Series
    model.show {
        var info by remember { mutableStateOf<IptvMovieInfo?>(null) }
        var poster by remember { mutableStateOf<ImageBitmap?>(null) }
        var age by remember { mutableStateOf<Int?>(null) }
        LaunchedEffect(item.id) {
            val client = model.client
            // Only films fetch details. A failure leaves info null, so the popup still shows the
            // name and the buttons.
            if (!series) info = runCatching { client.movieInfo(item.id) }.getOrNull()
            // The poster address is chosen in order: the details' poster if it starts with "http",
            // else the item's poster, else for a series its cover from seriesCover (empty on
            // failure). A film with neither stays empty, and no image is loaded.
            val address = info?.poster?.takeIf { it.startsWith("http") }
                ?: item.poster.ifEmpty { if (series) runCatching { client.seriesCover(item.id) }.getOrDefault("") else "" }
            if (address.isNotEmpty()) poster = Images.load(address)
            // The age rating is looked up after the poster is loaded, so it can show up later than
            // the poster.
            age = Ratings.ageOf(client, item.name, series, item.id)
        }
        val favourite = Favourite(kind, item.id, item.name, item.poster, item.extension)
        Panel(820.dp) {
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                poster?.let { Image(it, item.name, Modifier.width(180.dp).height(270.dp), contentScale = ContentScale.Crop) }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    PanelTitle(item.name)
                    // listOfNotNull drops missing fields and the filter drops blank ones. For
                    // example, year "2019", rating "7.1" and age 12 give "2019  ·  ★ 7.1  ·  12+".
                    // An age of 0 shows as "U".
                    val facts = listOfNotNull(
                        info?.year, info?.duration, info?.genre, info?.rating?.let { "★ $it" },
                        age?.let { if (it == 0) "U" else "$it+" },
                    ).filter { it.isNotBlank() }
                    if (facts.isNotEmpty()) Text(facts.joinToString("  ·  "), color = Skin.soft, fontSize = 16.sp)
                    info?.plot?.takeIf { it.isNotBlank() }?.let { Text(it, color = Skin.ink, fontSize = 17.sp) }
                    info?.director?.takeIf { it.isNotBlank() }?.let { Text("Director: $it", color = Skin.soft, fontSize = 15.sp) }
                    info?.cast?.takeIf { it.isNotBlank() }?.let { Text("With: $it", color = Skin.soft, fontSize = 15.sp) }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                if (series) {
                    ActionButton("Episodes") {
                        // The popup closes before the series view is chosen. Setting season to
                        // null clears any season picked for an earlier show.
                        model.closePopup()
                        model.live.series = item
                        model.live.season = null
                    }
                } else {
                    // The "movie:" key is the same one TitleTile checks for started and watched
                    // films.
                    val from = store.resumePosition("movie:" + item.id)
                    // The label reads "Carry on from 1:05" only when a position above zero is
                    // saved and rememberPlace is on; otherwise it reads "Play".
                    ActionButton(if (from > 0 && store.prefs.rememberPlace) "Carry on from " + timeText(from) else "Play") {
                        model.closePopup()
                        model.watching = model.filmVideo(item.id, item.name, item.extension, item.poster)
                    }
                }
                // Both labels are read at composition time from the store, so they change once a
                // toggle updates it.
                ActionButton(if (store.isFavourite(favourite.key)) "★ Favourite" else "☆ Add to favourites") {
                    store.toggle(favourite)
                }
                ActionButton(if (store.watchlist.any { it.key == favourite.key }) "🕒 On watch later" else "Watch later") {
                    store.toggleWatchlist(favourite)
                }
                // A film is saved whole into the recordings folder, as a recording is.
                if (!series && model.canRecord) {
                    // runningFor is asked with the same "download:" key passed to Recorder.start
                    // below, so it finds the download this button started.
                    ActionButton(if (Recorder.runningFor("download:" + item.id) != null) "⬇ Downloading..." else "⬇ Download") {
                        val job = Recorder.start(item.name, model.client.movieUrl(item), "download:" + item.id, false, store.prefs.recordFolder, 0)
                        OldRecordings.remember(store, listOf(job.file))
                        model.notice = "⬇ Downloading ${item.name} to ${job.file.parent}"
                    }
                }
            }
        }
    }
}
