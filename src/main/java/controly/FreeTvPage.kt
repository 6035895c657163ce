/*
 * Composes the Free TV page from the page state in model.freeTv and the Free TV config in the
 * store. It first refuses a watcher who may not use Free TV, and stops when nothing is set up. It
 * then picks the chosen source, or the first one, and loads that source's channels once on
 * Dispatchers.IO, caching them in page.loaded by source id and merging any guide listings into
 * page.listings. Each composition filters the cached channels for the watcher, groups them, and
 * shows either one group or the results of a search. The channel in focus, kept in lit, drives the
 * now-and-next line above the grid.
 */
package controly

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Free TV: the streaming apps switched on, the switched-on lists and own playlists, the chosen
 * one's groups (or what a search finds in it) as tiles with what airs now, and the channel pointed
 * at with its now and next. Choosing a tile plays it with the others shown beside it.
 */
@Composable
fun FreeTvPage(model: AppModel) {
    val page = model.freeTv
    val store = model.store
    val config = store.freeTv
    val country = store.prefs.radioCountry
    if (!model.mayWatchFree) {
        Text("The person signed in can't use Free TV.", color = Skin.soft, fontSize = 18.sp)
        return
    }
    if (!config.setUp) {
        Text("Switch on a channel list, add a playlist or choose apps in Settings › Free TV.", color = Skin.soft, fontSize = 18.sp)
        return
    }
    val sources = freeSources(config)
    // A saved source that is no longer switched on falls back to the first one, and to null when
    // there are none.
    val source = sources.firstOrNull { it.id == page.source } ?: sources.firstOrNull()
    // Runs again when the source or page.reload changes, but a source already in page.loaded isn't
    // fetched again.
    LaunchedEffect(source, page.reload) {
        source ?: return@LaunchedEffect
        if (page.loaded[source.id] != null) return@LaunchedEffect
        // An earlier problem is cleared before each fetch, so only the latest failure stays on the
        // page.
        page.problem = null
        try {
            val all = withContext(Dispatchers.IO) { store.freeTvFiles.channels(config, source.id, country) }
            page.loaded[source.id] = all
            if (config.guides.isNotEmpty()) {
                // Guides are loaded only when some are configured, and their listings are added
                // with putAll, so listings from other sources remain.
                val guide = withContext(Dispatchers.IO) { store.freeGuides.load(config.guides, all) }
                page.listings.putAll(guide.byKey)
                page.guideSaid = guide.summary
            }
        } catch (e: FreeTvException) {
            page.problem = e.message
        }
    }
    // Empty until the source has loaded; hidden groups, and adult channels for a watcher under 18,
    // are removed here.
    val all = source?.let { page.loaded[it.id] }?.let { freeForWatcher(model, it) }.orEmpty()
    val favourites = store.freeFavourites
    val groups = M3u.groups(all, countryName(country))
    // The chosen group is kept only while it still exists; otherwise the first group is used, or
    // an empty name when there are no groups.
    val group = page.group.takeIf { it in groups } ?: groups.firstOrNull().orEmpty()
    val text = page.query.trim()
    // Two letters or more search the whole list instead of the group.
    val shown = if (text.length >= 2) all.filter { it.name.contains(text, ignoreCase = true) } else all.filter { it.group == group }
    // Remembered for the life of the page, and set by the tiles when they gain focus.
    var lit by remember { mutableStateOf<FreeLit?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (config.shownServices.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                config.shownServices.forEach { service ->
                    ActionButton(service.icon + "  " + service.name) {
                        if (!openService(model, service)) model.notice = "${service.name} couldn't be opened."
                    }
                }
            }
        }
        if (sources.size > 1) {
            CategoryChips(sources.map { IptvCategory(it.id, it.name) }, source?.let { IptvCategory(it.id, it.name) }) { page.source = it.id }
        }
        page.problem?.let { Text(it, color = Skin.accent, fontSize = 17.sp) }
        // Without a source only the service buttons, chips and any problem are shown.
        if (source == null) return@Column
        TextEntry(page.query, { page.query = it.take(80) }, "Find a channel", Modifier.fillMaxWidth())
        // Group chips are hidden while a search is under way, since the search ignores groups.
        if (text.length < 2) CategoryChips(groups.map { IptvCategory(it, it) }, IptvCategory(group, group)) { page.group = it.id }
        // In epoch seconds, the same unit the guide reads listings in.
        val now = System.currentTimeMillis() / 1000
        // The pointed channel is used only while it is still among the shown tiles; otherwise the
        // guide's summary shows instead.
        val pointed = lit?.takeIf { l -> shown.any { it.key == l.channel.key } }
        Text(
            pointed?.let { l ->
                val next = page.nextOn(l.channel.key, now)
                // Parts without listings are skipped, so a channel with no guide shows just its
                // name.
                listOfNotNull(l.channel.name, l.programme?.let { "Now ${clock(it.start)} ${it.title}" }, next?.let { "Next ${clock(it.start)} ${it.title}" }).joinToString("   ·   ")
            } ?: page.guideSaid,
            color = Skin.ink, fontSize = 17.sp,
        )
        // Waits until the source has loaded, so the empty message isn't shown while it is still
        // being fetched.
        if (page.loaded[source.id] != null && shown.isEmpty()) {
            Text(if (text.length >= 2) "No channel here is called \"$text\"." else "This list has no channels you can watch.", color = Skin.soft, fontSize = 17.sp)
        }
        val item = FreeTvPageItem(
            shown, page.listings.isNotEmpty(), page, now, favourites,
            { channel, airing -> lit = FreeLit(channel, airing) },
            { channel -> store.saveFreeFavourites(if (channel.key in favourites) favourites - channel.key else favourites + channel.key) },
            model, shown,
        )
        LazyVerticalGrid(GridCells.Adaptive(300.dp), Modifier.fillMaxSize()) {
            // Tiles are keyed by channel key, so the grid keeps each tile's place as the filter
            // changes.
            items(shown.size, key = { shown[it].key }) { index -> item(this, index) }
        }
    }
}
