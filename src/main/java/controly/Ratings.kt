package controly

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Age ratings. A title is only ever shown when its rating is a number at or
 * under the cap; unknown counts as not-safe.
 *
 * Sources, in order of preference:
 *   1. the provider's certificate from [XtreamClient] (fills the cache)
 *   2. a `[TV-MA]`-style token in the title
 *   3. nothing → blocked
 */
object Ratings {

    // Bumped as the cache fills, so observers re-filter.
    var version by mutableStateOf(0); private set

    // key "tv:title" / "film:title" → age. -1 = looked up and genuinely had none.
    private val cache = ConcurrentHashMap<String, Int>()

    /** "NC-17", "TV-Y7", "PG-13+", "16+" → minimum age. Null = no usable rating. */
    fun toAge(certification: String): Int? {
        // Dropping "+" lets "16+" map like "16", to 15.
        val r = certification.trim().uppercase().removeSuffix("+")
        // Anything not understood gives null, which blocks the title.
        return when {
            r.isEmpty() || r == "NR" || r == "NOT RATED" || r == "UNRATED" || r == "N/A" -> null
            r in listOf("U", "G", "TV-Y", "TV-G", "0", "ALL") -> 0
            r in listOf("TV-Y7", "PG", "TV-PG", "7", "8") -> 8
            r in listOf("12", "12A", "PG-13", "13") -> 12
            r in listOf("TV-14", "15", "14", "16") -> 15
            r in listOf("R", "R18", "18", "NC-17", "TV-MA") -> 18
            // Numbers not listed above pass through, e.g. "10" gives 10; "25" gives null.
            r.toIntOrNull() in 0..21 -> r.toInt()
            else -> null
        }
    }

    private val inTitle = Regex("(?i)[\\[(]\\s*((?:TV-)?(?:Y7|Y|G|PG-13|PG|14|MA)|U|12A?|15|16|18|R18|R|NC-17|\\d{1,2}\\+)\\s*[\\])]")

    /** The rating printed in the title, if any. */
    fun fromTitle(title: String): Int? =
        inTitle.find(title)?.groupValues?.get(1)?.let { toAge(it) }

    private fun known(title: String, series: Boolean): Int? =
        cache[keyFor(title, series)]?.takeIf { it >= 0 } ?: fromTitle(title)

    /** The fast check; titles without a known rating are blocked. */
    fun allowed(title: String, series: Boolean, maxAge: Int): Boolean {
        // A cap of 99 or more lets everything through, unrated titles included.
        if (maxAge >= 99) return true
        // Reading the state here lets a Compose reader re-run when version changes.
        version // observe, so the filter recomputes once the cache fills
        val a = known(title, series) ?: return false
        return a <= maxAge
    }

    /** Best rating we can get, fetching from the provider if we don't have it. */
    suspend fun ageOf(client: XtreamClient?, title: String, series: Boolean, id: String? = null): Int? {
        known(title, series)?.let { return it }
        val k = keyFor(title, series)
        // A key already in the cache here can only hold -1, so the provider is not asked again;
        // without a client or id nothing is cached.
        if (cache.containsKey(k) || client == null || id.isNullOrBlank()) return null
        val raw = withContext(Dispatchers.IO) {
            runCatching { client.certificate(series, id) }.getOrNull()
        }
        val age = raw?.let(::toAge)
        // Storing -1 makes the containsKey check above skip later fetches for this key, while
        // known() drops negatives so the title token is still tried.
        cache[k] = age ?: -1          // even "nothing" is worth remembering
        return age
    }

    /** Fill the cache, at most four lookups at a time. */
    suspend fun prefetch(client: XtreamClient?, titles: List<Pair<String, String>>, series: Boolean) {
        if (client == null) return
        // Pairs are (id, name); names sharing a key are fetched once.
        val todo = titles.distinctBy { keyFor(it.second, series) }
            .filter { known(it.second, series) == null && !cache.containsKey(keyFor(it.second, series)) }
        if (todo.isEmpty()) return

        val gate = Semaphore(4)
        var n = 0
        coroutineScope {
            todo.map { (id, name) ->
                async {
                    gate.withPermit { ageOf(client, name, series, id) }
                    // Bumps after every eighth finished lookup; with 20 titles that is after 8 and
                    // 16, and the final bump below covers the rest.
                    if (++n % 8 == 0) version++   // re-filter as it lands, not all at the end
                }
            }.awaitAll()
        }
        version++
    }

    /**
     * The title is cleaned and lowercased, so "EN - Foo [HD]" and "foo" share one entry.
     */
    private fun keyFor(title: String, series: Boolean) =
        (if (series) "tv:" else "film:") + clean(title).lowercase()

    /**
     * Strips the provider's decorations from a display name: episode blurbs,
     * a short prefix tag ("EN -", "HD |", "PPV :"), bracketed tags and
     * quality markers.
     */
    fun clean(title: String): String {
        var s = title
        // trailing episode blurbs "Name S1 E1 Series Name S1"
        s = Regex("\\s+S\\d+\\s*E\\d+.*\$").replace(s, "")
        // leading "EN - " / "EN | " / "HD : " / "PPV: " (short tag + separator)
        s = Regex("^[A-Za-z0-9 ]{1,6}\\s+[-|:]\\s+").replace(s, "")
        // bracketed tags together with their content
        s = Regex("[\\[(].*?[\\])]").replace(s, " ")
        // quality and language markers
        s = Regex("(?i)\\b(4k|fhd|uhd|hd|1080p|720p|multi|dubbed)\\b").replace(s, " ")
        return s.replace(Regex("\\s+"), " ").trim()
    }
}
