/*
 * Reads JSON from the Plex server through plexAsk and turns it into PlexItem lists. It also builds
 * image and stream URLs that carry the token. Every request goes through get, which adds the path
 * to the trimmed base. items parses the MediaContainer Metadata array that library, children,
 * onDeck and recentlyAdded all return.
 */
package controly

import org.json.JSONObject

// Talks to the Plex server. Reading only.
class PlexClient(private val config: PlexConfig) {

    /**
     * Trailing slashes are trimmed so paths starting with '/' join with one slash, e.g. "host/"
     * plus "/library" gives "host/library".
     */
    private val base = config.server.trimEnd('/')

    private fun get(path: String): JSONObject =
        JSONObject(
            plexAsk(
                base + path, config.clientId, config.token
            )
        )

    // The server transcodes and serves the picture.
    fun image(thumb: String): String =
        if (thumb.isEmpty()) ""
        else base + "/photo/:/transcode?width=220&height=330&minSize=1&url=" +
                encoded(thumb) + "&X-Plex-Token=" +
                encoded(config.token)

    // The stream URL carries the token, so whatever plays it can fetch it directly.
    fun streamUrl(item: PlexItem): String =
        base + item.partKey + (if (item.partKey.contains('?')) "&" else "?") + "X-Plex-Token=" +
                encoded(config.token)

    /**
     * Entries that are not objects are skipped, and absent fields take the JSON defaults of empty
     * string or 0. A missing container or Metadata array gives an empty list.
     */
    internal fun items(root: JSONObject): List<PlexItem> {
        val meta = root.optJSONObject("MediaContainer")?.optJSONArray("Metadata") ?: return emptyList()
        return (0 until meta.length()).mapNotNull { meta.optJSONObject(it) }.map { o ->
            val part =
                o.optJSONArray("Media")?.optJSONObject(0)?.optJSONArray("Part")?.optJSONObject(0)
                    ?.optString("key").orEmpty()
            // An episode's seasonNumber comes from parentIndex; any other type repeats index. The
            // thumb falls back to the parent's, then the grandparent's art. partKey is the first
            // Media's first Part key, or empty.
            val type = o.optString("type")
            PlexItem(
                o.optString("ratingKey"),
                o.optString("title"),
                type,
                o.optString("thumb").ifEmpty { o.optString("parentThumb") }
                    .ifEmpty { o.optString("grandparentThumb") },
                o.optInt("year"),
                o.optInt("index"),
                if (type == "episode") o.optInt("parentIndex") else o.optInt("index"),
                o.optString("grandparentTitle"),
                part
            )
        }
    }

    // The movie and TV libraries, as (key, title).
    fun libraries(): List<Pair<String, String>> {
        // If MediaContainer or Directory is absent, the result is an empty list.
        val dirs =
            get("/library/sections").optJSONObject("MediaContainer")?.optJSONArray("Directory")
                ?: return emptyList()
        // Only movie and show sections are kept.
        return (0 until dirs.length()).mapNotNull { dirs.optJSONObject(it) }
            .filter { it.optString("type") == "movie" || it.optString("type") == "show" }
            .map { it.optString("key") to it.optString("title") }
    }

    /**
     * Asks for at most 400 titles from offset 0, sorted by titleSort.
     */
    fun library(key: String): List<PlexItem> = items(
        get(
            "/library/sections/" + key +
                    "/all?sort=titleSort&X-Plex-Container-Start=0&X-Plex-Container-Size=400"
        )
    )

    fun children(ratingKey: String): List<PlexItem> = items(get("/library/metadata/$ratingKey/children"))

    fun onDeck(): List<PlexItem> = items(get("/library/onDeck"))

    /**
     * Asks for at most 40 entries from the start of the list.
     */
    fun recentlyAdded(): List<PlexItem> =
        items(get("/library/recentlyAdded?X-Plex-Container-Start=0&X-Plex-Container-Size=40"))

    // Connection test; reports failure as text instead of throwing.
    fun test(): String =
        try {
            "Connected. Libraries: " + (libraries().joinToString { it.second }.ifEmpty { "none found" })
        } catch (e: Exception) {
            "Couldn't connect: " + (e.message?.take(80) ?: e.javaClass.simpleName)
        }
}
