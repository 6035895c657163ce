/*
 * Shows one kind's category chips over a grid of the chosen category's titles. Effects keyed on
 * the kind and on the chosen category ask the library to load them. The composable reads the
 * library's maps, so the chips and tiles appear once those loads fill them.
 */
package controly

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Movies or Series: the provider's groups, and the chosen group's posters a profile may see. */
@Composable
fun TitleShelf(model: AppModel, kind: IptvKind) {
    val library = model.library
    val live = model.live
    LaunchedEffect(kind) { library.loadCategories(kind) }
    val hidden = model.hiddenFor(kind)
    val categories = library.categories[kind].orEmpty().filter { it.id !in hidden }
    // A remembered category that is now hidden or gone falls back to the first one. With no
    // categories, chosen is null and the grid is empty.
    val chosen = live.category[kind]?.takeIf { it in categories } ?: categories.firstOrNull()
    LaunchedEffect(kind, chosen) { chosen?.let { library.loadItems(kind, it.id) } }
    val all = chosen?.let { library.items[library.listKey(kind, it.id)] }.orEmpty()
    val shown = ratedOnly(model, kind, all, { it.id }, { it.name })
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Only this kind's entry in the map is replaced, so the other kind keeps its choice.
        CategoryChips(categories, chosen) { live.category = live.category + (kind to it) }
        LazyVerticalGrid(GridCells.Adaptive(170.dp), Modifier.fillMaxSize()) {
            items(shown, key = { it.id }) { TitleTile(model, kind, it) }
        }
    }
}
