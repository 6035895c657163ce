package controly

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

/**
 * The films or shows of [items] that the signed-in profile may see by their age rating; the
 * ratings not known yet are asked of the provider, and the list fills as they arrive. Channels
 * aren't rated.
 */
@Composable
fun <T> ratedOnly(model: AppModel, kind: IptvKind, items: List<T>, id: (T) -> String, name: (T) -> String): List<T> {
    val age = model.maxAge
    if (kind == IptvKind.Live || age >= 99) return items
    val series = kind == IptvKind.Series
    LaunchedEffect(items, age) { Ratings.prefetch(model.client, items.map { id(it) to name(it) }, series) }
    return items.filter { Ratings.allowed(name(it), series, age) }
}
