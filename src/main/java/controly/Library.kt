package controly

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The downloaded catalogue we show without waiting on the network, kept in memory so bringing a
 * screen back is drawn from memory instead of onto a spinner.
 *
 * Channel, movie and series listings count as fresh for [keepHours] and are fetched again on the
 * next open after that; 0 keeps them indefinitely. Guide entries have their own 30-minute window.
 * Episodes and the whole-catalogue search index are kept until [refreshCatalog] or [forLogin].
 */
class Library(private val client: () -> XtreamClient) {
  /** The user's keep-catalog-fresh window in hours (0 = keep indefinitely), read at use time. */
  var keepHours: () -> Int = { 24 }

  /** How stale a listing may be before [fresh] refetches it. */
  private fun listAge(): Long {
    val h = keepHours()
    // Int times Long gives Long milliseconds, so 24 hours becomes 86,400,000 ms.
    return if (h == 0) Long.MAX_VALUE else h * HOUR
  }

  val categories = mutableStateMapOf<IptvKind, List<IptvCategory>>()
  val channels = mutableStateMapOf<String, List<IptvChannel>>()
  val items = mutableStateMapOf<String, List<IptvItem>>()
  val episodes = mutableStateMapOf<String, List<IptvEpisode>>()
  val guide = mutableStateMapOf<String, List<IptvProgramme>>()

  /** What got the library stuck, drawn wherever that library is shown. Null whenever the last fetch
   *  went through. "Showing nothing" and "still loading" read identically otherwise. */
  var error: String? by mutableStateOf(null)

  /** When each entry was fetched, kept beside the maps rather than inside their values. Listings
   *  are keyed by [listKey], categories and guides by `cat:` and `epg:` prefixed keys. */
  private val loadedAt = HashMap<String, Long>()

  /** The whole catalogue per kind, one entry per title. Built lazily by [search] and
   *  [recentlyAdded]. */
  private val searchIndex = HashMap<IptvKind, List<IptvHit>>()

  /** The config everything above was loaded for. */
  private var loadedFor: IptvConfig? = null

  /** Clear everything and point the cache at a new provider's config. Called on a login change so
   *  one provider's catalogue never leaks into another's screens. */
  fun forLogin(config: IptvConfig) {
    // An equal config keeps everything already loaded, so repeated calls for the same login cost
    // nothing.
    if (loadedFor == config) return
    loadedFor = config
    categories.clear()
    channels.clear()
    items.clear()
    episodes.clear()
    guide.clear()
    loadedAt.clear()
    searchIndex.clear()
    error = null
  }

  /** Drop the catalogue so the next opens fetch it again. Guide entries are kept. */
  fun refreshCatalog() {
    categories.clear()
    channels.clear()
    items.clear()
    episodes.clear()
    // Keep only the guide timestamps.
    loadedAt.keys.removeAll { !it.startsWith("epg:") }
    searchIndex.clear()
    error = null
  }

  /** Drop the guide alone. */
  fun refreshGuide() {
    guide.clear()
    loadedAt.keys.removeAll { it.startsWith("epg:") }
  }

  /**
   * Only IptvException is caught; any other exception, cancellation included, reaches the caller.
   * A success clears an earlier error.
   */
  private suspend fun <T> attempt(block: suspend () -> T): T? = try {
    block().also { error = null }
  } catch (e: IptvException) {
    // A failed fetch is reported through [error] instead of leaving an empty shelf with no reason.
    error = e.message
    null
  }

  /** True if [key] was fetched less than [maxAge] ms ago. */
  private fun fresh(key: String, maxAge: Long): Boolean =
    System.currentTimeMillis() - (loadedAt[key] ?: 0L) < maxAge


  suspend fun loadCategories(kind: IptvKind) {
    // Categories follow the same freshness window as the listings.
    if (categories.containsKey(kind) && fresh("cat:$kind", listAge())) return
    // A failed fetch keeps the previous list and its timestamp.
    attempt { client().categories(kind) }?.let {
      categories[kind] = it
      loadedAt["cat:$kind"] = System.currentTimeMillis()
    }
  }

  /** Composite so live can't collide. */
  fun listKey(kind: IptvKind, category: String) = "$kind:$category"

  suspend fun loadItems(kind: IptvKind, category: String) {
    val key = listKey(kind, category)
    if (fresh(key, listAge())) return
    when (kind) {
      // Live lists are stored by bare category, while their timestamp uses the composite key.
      IptvKind.Live -> attempt { client().channels(category) }?.let {
        channels[category] = it; loadedAt[key] = System.currentTimeMillis()
      }
      IptvKind.Movies -> attempt { client().movies(category) }?.let {
        items[key] = it; loadedAt[key] = System.currentTimeMillis()
      }
      IptvKind.Series -> attempt { client().seriesList(category) }?.let {
        items[key] = it; loadedAt[key] = System.currentTimeMillis()
      }
    }
  }

  suspend fun loadEpisodes(series: String) {
    // A failed fetch stores nothing, so the next call tries again.
    if (episodes.containsKey(series)) return
    attempt { client().episodes(series) }?.let { episodes[series] = it }
    // Not stamped: kept until the catalogue is refreshed.
  }

  /** Loaded lazily per channel and refetched after 30 minutes. */
  suspend fun loadGuide(channel: String) {
    if (fresh("epg:$channel", 30 * 60_000L)) return
    val fetched =
      try { client().guide(channel) }
      // The guide is an overlay, not the shelf: losing it never sets the error banner.
      catch (ce: CancellationException) { throw ce } catch (_: Exception) { return }
    guide[channel] = fetched
    loadedAt["epg:$channel"] = System.currentTimeMillis()
  }

  /** The programme now and the one after it, as the EPG said so. Null until this channel's
   *  guide has been loaded once. */
  fun nowAndNext(channel: String): Pair<IptvProgramme?, IptvProgramme?> {
    val list = guide[channel] ?: return null to null
    val now = System.currentTimeMillis() / 1000
    // Times are compared in epoch seconds. A programme counts as current from its start until just
    // before its end.
    val i = list.indexOfFirst { now < it.end && it.start <= now }
    // Between programmes, "now" is null and "next" is the first one still to start.
    return if (i < 0) null to list.firstOrNull { it.start > now }
    else list[i] to list.getOrNull(i + 1)
  }

  /** Search across everything, built from the downloaded catalogues.
   *
   *  Every word must appear in the title. A title that starts with the first word comes before one
   *  that merely contains it, and shorter names come ahead of longer ones (so "Avatar" finds Avatar
   *  ahead of the box set). Hidden categories are excluded. At most 60 hits per kind. */
  suspend fun search(text: String, hiddenFor: (IptvKind) -> Set<String>): List<IptvHit> {
    val words = text.lowercase().split(' ').filter { it.isNotBlank() }
    if (words.isEmpty()) return emptyList()
    val out = mutableListOf<IptvHit>()
    for (kind in IptvKind.entries) {
      // The index is fetched once per kind and then reused. A failed fetch skips that kind and is
      // retried on the next search.
      val index = searchIndex[kind] ?: attempt { client().everything(kind) }
        ?.also { searchIndex[kind] = it } ?: continue
      val hidden = hiddenFor(kind)
      // Filtering and sorting a whole catalogue run off the caller's dispatcher.
      out += withContext(Dispatchers.Default) {
        index.asSequence()
          .filter { it.categoryId !in hidden }
          .filter { h -> val n = h.name.lowercase(); words.all { it in n } }
          .sortedWith(compareBy({ it.name.lowercase().startsWith(words[0]).not() }, { it.name.length }))
          .take(60)
          .toList()
      }
    }
    return out
  }

  /** The newest titles of [kind], newest first, built from the same [searchIndex] as search.
   *  `added == 0` (unknown) is excluded rather than sorted last. Hidden categories are excluded. */
  suspend fun recentlyAdded(kind: IptvKind, hiddenFor: (IptvKind) -> Set<String>, count: Int = 60): List<IptvHit> {
    val index = searchIndex[kind] ?: attempt { client().everything(kind) }?.also { searchIndex[kind] = it } ?: return emptyList()
    val hidden = hiddenFor(kind)
    return withContext(Dispatchers.Default) {
      index.asSequence()
        .filter { it.added > 0 && it.categoryId !in hidden }
        // Stable at equal keys, so same-second titles keep the index's listing order.
        .sortedByDescending { it.added }
        .take(count)
        .toList()
    }
  }

  private companion object {
    /**
     * One hour in milliseconds, 3,600,000.
     */
    const val HOUR = 60 * 60_000L
  }
}
