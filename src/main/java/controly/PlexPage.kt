/*
 * Shows a Plex browser once the settings are ready, and otherwise only a hint pointing to
 * Settings. The chosen library, the trail of opened items and the loaded shelves are Compose
 * state, and one LaunchedEffect fetches again on IO whenever the client, library or trail changes.
 * The trail's value decides what is fetched: null for the home shelves, a trailing null for the
 * library's titles, and an item for its children. Each tile gets the trail and message states, so
 * PlexItemContent can change them.
 */
package controly

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Plex: the server's film and TV libraries to choose from, with what is on deck and recently
 * added; a library lists its titles, a show its seasons and a season its episodes. The trail is
 * what was opened, a null standing for the chosen library itself.
 */
@Composable
fun PlexPage(model: AppModel) {
    val config = getPlex(model.store)
    if (!config.ready) {
        Text("Link this TV to your Plex server in Settings › Free TV.", color = Skin.soft, fontSize = 18.sp)
        return
    }
    // A new client is made only when the server or token changes, and a new client restarts the
    // effect below.
    val client = remember(config.server, config.token) { PlexClient(config) }
    val trail = remember { mutableStateOf<List<PlexItem?>?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    var libraries by remember { mutableStateOf(emptyList<Pair<String, String>>()) }
    var library by remember { mutableStateOf<Pair<String, String>?>(null) }
    var shelves by remember { mutableStateOf(emptyList<Pair<String, List<PlexItem>>>()) }
    val path = trail.value
    LaunchedEffect(client, library, path) {
        try {
            message.value = null
            // Libraries are fetched only while the list is empty, so after the first success they
            // are kept across every later trail change.
            if (libraries.isEmpty()) libraries = withContext(Dispatchers.IO) { client.libraries() }
            shelves = withContext(Dispatchers.IO) {
                val last = path?.lastOrNull()
                when {
                    // Examples: a trail of null gives two home shelves; [null] gives the library's
                    // titles, or an empty shelf if no library is chosen; [null, show] gives that
                    // show's children.
                    path == null -> listOf("On deck" to client.onDeck(), "Recently added" to client.recentlyAdded())
                    last == null -> listOf("" to library?.let { client.library(it.first) }.orEmpty())
                    else -> listOf("" to client.children(last.ratingKey))
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so a fetch cancelled by a key change ends quietly, without clearing the
            // shelves or showing an error.
            throw e
        } catch (e: Exception) {
            shelves = emptyList()
            message.value = "Couldn't reach Plex: " + (e.message?.take(80) ?: e.javaClass.simpleName)
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Back drops the last entry: [null, show] becomes [null], and [null] becomes empty and
            // then null, which is the home view.
            if (path != null) ActionButton("‹  Back") { trail.value = path.dropLast(1).ifEmpty { null } }
            // The breadcrumb puts the library name first, but only inside a library, then the
            // non-null titles: "Films  ›  Alien".
            Text(
                listOfNotNull(library?.second.takeIf { path != null }, *path.orEmpty().filterNotNull().map { it.title }.toTypedArray()).joinToString("  ›  "),
                color = Skin.ink, fontSize = 18.sp,
            )
        }
        if (path == null) {
            // Choosing a library sets the trail to [null], which restarts the effect to load its
            // titles.
            CategoryChips(libraries.map { IptvCategory(it.first, it.second) }, null) { chosen ->
                library = chosen.id to chosen.name
                trail.value = listOf(null)
            }
        }
        message.value?.let { Text(it, color = Skin.accent, fontSize = 17.sp) }
        LazyVerticalGrid(GridCells.Adaptive(170.dp), Modifier.fillMaxSize()) {
            shelves.forEach { (title, list) ->
                if (title.isNotEmpty() && list.isNotEmpty()) {
                    // Only titled, non-empty shelves get a heading spanning the row; the library
                    // and children shelves have empty titles.
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Text(title, color = Skin.heading, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp, bottom = 6.dp))
                    }
                }
                // The key joins the shelf title and ratingKey, so one item on both home shelves
                // still has two distinct keys.
                items(list.size, key = { title + ":" + list[it].ratingKey }, contentType = PlexItemContentType(list)) { i ->
                    PlexItemContent(this, i, list, client, model, list, trail, message)
                }
            }
        }
    }
}
