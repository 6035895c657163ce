/*
 * Builds one grid poster tile for the Plex item at index i. It derives a subtitle, thumbnail URL,
 * badge, watched and started flags and a show or season overlay label from the item. It then hands
 * them to PosterTile with a tap action that calls openPlexItem with display, trail and message.
 */
package controly

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun PlexItemContent(
    scope: LazyGridItemScope,
    i: Int,
    items: List<PlexItem>,
    client: PlexClient,
    model: AppModel,
    display: List<PlexItem>,
    trail: MutableState<List<PlexItem?>?>,
    message: MutableState<String?>
) {
    val item: PlexItem = items.get(i);
    // Episodes get an index prefix, so index 3 titled "Pilot" gives "E3  Pilot".
    val subtitle: String = if ((item.type == "episode")) {
        "E" + item.index + "  " + item.title;
    } else if ((item.type == "season")) {
        item.title;
    } else {
        // The year is appended only when positive, so 1999 gives "Title (1999)" and 0 gives just
        // the title.
        item.title + (if ((item.year > 0)) " (" + item.year + ")" else "");
    };
    val url: String = client.image(item.thumb);
    val badge: String = if ((item.type == "movie")) "🎬" else "🍿";
    // Store keys carry a "plex:" prefix before the ratingKey.
    val wk: Boolean = model.store.watched.contains("plex:" + item.ratingKey);
    val st: Boolean = model.store.started.contains("plex:" + item.ratingKey);
    val ov: String? = if (item.type == "show") "SHOW" else if (item.type == "season") "SEASON" else null;
    // Remembered once, so this no-op keeps the same instance across recompositions.
    val longTap: () -> Unit = remember { {} };
    // Rebuilt only when the tapped item, its position or the backing data changes
    val tap: () -> Unit = remember(item, model, client, display, i) {
        { openPlexItem(item, model, client, display, i, trail, message) }
    };
    PosterTile(
       subtitle,
       url,
       badge,
       false,
       wk,
       st,
       ov,
       false,
       longTap,
       tap
    );
}
