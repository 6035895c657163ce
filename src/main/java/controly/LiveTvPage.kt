/*
 * Lays out the Live TV section. A heading shows the hub choice, a prompt asks for a server when
 * the part needs one, and any library error follows, then one page picked from live.series and
 * live.choice. After each change of choice, series or player, a focus group around that page asks
 * for focus up to 30 times, 100 ms apart. It stops as soon as anything inside holds focus.
 * HubChooser draws the grid of choices and the continue-watching row.
 */
package controly

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.focusGroup
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import kotlinx.coroutines.delay
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The Live TV section: the hub's choices and what was left part-way, or the chosen part of it
 * (a show's episodes over whichever part opened it). A part whose page isn't built yet shows its
 * title alone.
 */
@Composable
fun LiveTvPage(model: AppModel) {
    val live = model.live
    val iptv = model.store.iptv
    // Another login must never show the last one's catalogue.
    LaunchedEffect(iptv) { model.library.forLogin(iptv) }
    val choice = live.choice
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // For example, with Movies chosen it reads the section title, then "  ›  ", then Movies'
        // icon and label. With no choice it reads the section title alone.
        Text(
            listOfNotNull(Section.LiveTv.title, choice?.let { it.icon + " " + it.label }).joinToString("  ›  "),
            color = Skin.heading, fontSize = 30.sp, fontWeight = FontWeight.Bold,
        )
        // null is included because the hub itself opens catalogue parts. Favourites, Watchlist,
        // Recordings, Free, MovieNight and Plex never show the prompt.
        val needsServer = choice in listOf(null, HubChoice.Live, HubChoice.Movies, HubChoice.Series, HubChoice.Search, HubChoice.New)
        if (needsServer && !iptv.isComplete) {
            Text("Add your TV server in Settings › IPTV to see its channels, films and series.", color = Skin.soft, fontSize = 18.sp)
        }
        model.library.error?.let { Text(it, color = Skin.accent, fontSize = 17.sp) }
        val series = live.series
        // The highlight goes into each newly opened part, offered until its lists arrive, and
        // back in when the player closes; only arriving at the hub from the tab bar leaves it on
        // the tab.
        val entry = remember { FocusRequester() }
        var inside by remember { mutableStateOf(false) }
        // Becomes true the first time a part opens and stays true. After that, returning to the
        // hub also pulls the highlight in; before it, the hub leaves the highlight where it is.
        var opened by remember { mutableStateOf(choice != null || series != null) }
        val watching = model.watching != null
        LaunchedEffect(choice, series, watching) {
            // The player over the page keeps the highlight while it shows.
            if (watching || !opened && choice == null && series == null) return@LaunchedEffect
            opened = true
            // 30 tries 100 ms apart give a page's lists about three seconds to arrive and offer
            // something focusable.
            repeat(30) {
                if (inside) return@LaunchedEffect
                // A request that fails, for example before the box is placed or while nothing
                // inside can take focus, is ignored and tried again on the next pass.
                runCatching { entry.requestFocus() }
                delay(100)
            }
        }
        // onFocusChanged comes first, so hasFocus is true when the group or anything inside it
        // holds focus, and that ends the retries.
        Box(Modifier.onFocusChanged { inside = it.hasFocus }.focusRequester(entry).focusGroup()) {
            when {
                // series is checked before choice, so episodes show over whichever part opened
                // them.
                series != null -> SeriesEpisodes(model, series)
                choice == null -> HubChooser(model)
                choice == HubChoice.Live -> LiveChannels(model)
                choice == HubChoice.Movies -> TitleShelf(model, IptvKind.Movies)
                choice == HubChoice.Series -> TitleShelf(model, IptvKind.Series)
                choice == HubChoice.Favourites -> SavedTitles(model, model.store.favourites, "Nothing starred yet: hold OK on a channel, film or show, or press Menu.")
                choice == HubChoice.Watchlist -> SavedTitles(model, model.store.watchlist, "Nothing saved to watch later yet: open a film or show and choose Watch later.")
                choice == HubChoice.Search -> SearchTitles(model)
                choice == HubChoice.New -> NewTitles(model)
                choice == HubChoice.Recordings -> RecordingsPage(model)
                choice == HubChoice.Free -> FreeTvPage(model)
                choice == HubChoice.MovieNight -> MovieNightPage(model)
                choice == HubChoice.Plex -> PlexPage(model)
                else -> {}
            }
        }
    }
}

/** The hub's choices, then the films and episodes left part-way. */
@Composable
private fun HubChooser(model: AppModel) {
    // Recordings is offered only when model.canRecord is true.
    val choices = HubChoice.entries.filter { it != HubChoice.Recordings || model.canRecord }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Four to a row; for example, 10 choices give rows of 4, 4 and 2.
        choices.chunked(4).forEach { line ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                line.forEach { hub ->
                    SettingRow(hub.icon + "  " + hub.label, null, Modifier.width(260.dp)) { model.openHub(hub) }
                }
            }
        }
        val store = model.store
        // An episode is rated by its show.
        val left = store.continueItems.filter { Ratings.allowed(it.title, it.series.isNotEmpty(), model.maxAge) }
        if (left.isNotEmpty()) {
            Text("Continue watching", color = Skin.heading, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            LazyRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Each tile is keyed by the item's key, so a tile keeps its state when the list
                // reorders.
                items(left, key = { it.key }) { item ->
                    Box(Modifier.width(170.dp)) {
                        // A long press does nothing here. A click plays from the item's url with
                        // its key and series.
                        PosterTile(
                            name = item.title, logo = item.poster, kindLabel = "▶",
                            favourite = false, watched = false, progress = true,
                            caption = timeText(item.positionMs) + " / " + timeText(item.durationMs), playable = true,
                            onLongClick = {},
                            onClick = { model.watching = Watching.Video(item.title, item.url, item.key, item.series, item.poster) },
                        )
                    }
                }
            }
        }
    }
}
