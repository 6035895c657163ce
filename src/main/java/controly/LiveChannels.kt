/*
 * Shows the live channel groups as chips and the chosen group's channels below them. Groups load
 * once on entry, and hidden ones are dropped. The chosen group's channels load again each time the
 * choice changes.
 */
package controly

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Live: the provider's channel groups, and the chosen group's channels with what is on. */
@Composable
fun LiveChannels(model: AppModel) {
    val library = model.library
    val live = model.live
    LaunchedEffect(Unit) { library.loadCategories(IptvKind.Live) }
    val hidden = model.hiddenFor(IptvKind.Live)
    val categories = library.categories[IptvKind.Live].orEmpty().filter { it.id !in hidden }
    // A remembered group is kept only while it is still listed. For example, a group hidden since
    // it was chosen falls back to the first one.
    val chosen = live.category[IptvKind.Live]?.takeIf { it in categories } ?: categories.firstOrNull()
    LaunchedEffect(chosen) { chosen?.let { library.loadItems(IptvKind.Live, it.id) } }
    val channels = chosen?.let { library.channels[it.id] }.orEmpty()
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Adds or replaces only the Live entry of the remembered groups.
        CategoryChips(categories, chosen) { live.category = live.category + (IptvKind.Live to it) }
        LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(channels, key = { it.id }) { ChannelRow(model, channels, it) }
        }
    }
}
