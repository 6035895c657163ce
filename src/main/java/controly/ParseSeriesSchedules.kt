package controly

import org.json.JSONArray
import org.json.JSONObject

/**
 * TVMaze schedule replies (one JSON array per day and feed) into releases: one per show, from its
 * latest episode in the window, newest first. The web schedule nests the show under `_embedded`,
 * the TV schedule gives it directly. Shows without a poster are left out, and a reply that isn't
 * an array is skipped.
 */
fun parseSeriesSchedules(replies: List<String>): List<Release> {
    // Show id to (airdate, release); a later airdate replaces an earlier one.
    val latest = LinkedHashMap<Int, Pair<String, Release>>()
    for (reply in replies) {
        val episodes = runCatching { JSONArray(reply) }.getOrNull() ?: continue
        for (i in 0 until episodes.length()) {
            val episode = episodes.optJSONObject(i) ?: continue
            val show: JSONObject = episode.optJSONObject("show")
                ?: episode.optJSONObject("_embedded")?.optJSONObject("show") ?: continue
            val title = show.optString("name").trim()
            val image = show.optJSONObject("image")?.let { it.optString("medium").ifEmpty { it.optString("original") } }.orEmpty()
            if (title.isEmpty() || !image.startsWith("http")) continue
            val aired = episode.optString("airdate")
            val season = episode.optInt("season")
            val number = episode.optInt("number")
            val label = if (season > 0 && number > 0) "S$season E$number" else "New"
            val note = if (aired.length >= 10) "$label · ${aired.substring(8, 10)}/${aired.substring(5, 7)}" else label
            val id = show.optInt("id", title.hashCode())
            val known = latest[id]
            if (known == null || aired > known.first) latest[id] = aired to Release(title, note.take(23), image, IptvKind.Series)
        }
    }
    return latest.values.sortedByDescending { it.first }.map { it.second }
}
