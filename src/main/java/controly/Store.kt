package controly

import org.json.JSONArray
import org.json.JSONObject

/** Parses stored favourites, skipping entries that aren't objects, have an unknown
 *  kind or a blank id. */
fun favouritesFrom(array: JSONArray): List<Favourite> =
    (0 until array.length()).mapNotNull { array.optJSONObject(it) }.mapNotNull { o ->
        val kind = IptvKind.entries.find { it.name == o.optString("k") } ?: return@mapNotNull null
        val id = o.optString("id")
        // Blank ids are dropped, and a missing "e" falls back to "mp4".
        if (id.isBlank()) null
        else Favourite(kind, id, o.optString("n"), o.optString("l"), o.optString("e", "mp4"))
    }

/**
 * These keys must match the ones favouritesFrom reads.
 */
fun favouritesTo(list: List<Favourite>) = JSONArray(
    list.map {
        JSONObject().put("k", it.kind.name).put("id", it.id)
            .put("n", it.name).put("l", it.logo).put("e", it.extension)
    },
)

/**
 * Unlike favouritesFrom, one bad entry (not an object, or without "k") discards the whole list, as
 * does text that can't be parsed.
 */
fun continueFrom(text: String): List<ContinueItem> = runCatching {
    val array = JSONArray(text)
    (0 until array.length()).map { array.getJSONObject(it) }.map {
        ContinueItem(
            it.getString("k"), it.optString("t"), it.optString("u"), it.optString("s"),
            it.optString("p"), it.optLong("pos"), it.optLong("dur"), it.optLong("at"),
        )
    }
}.getOrDefault(emptyList())

/**
 * These keys must match the ones continueFrom reads.
 */
fun continueTo(list: List<ContinueItem>): String = JSONArray(
    list.map {
        JSONObject().put("k", it.key).put("t", it.title).put("u", it.url)
            .put("s", it.series).put("p", it.poster)
            .put("pos", it.positionMs).put("dur", it.durationMs).put("at", it.time)
    },
).toString()

/**
 * A null array gives an empty list.
 */
internal fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { optString(it) }
