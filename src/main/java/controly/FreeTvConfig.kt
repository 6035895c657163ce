/*
 * Holds a user's free-TV setup and converts it to and from JSON under short keys. `from` checks
 * every incoming field against known ids, an id pattern, length caps or a web-address test before
 * building the config, while `toJson` writes the same keys back, optionally leaving out link data.
 */
package controly

import org.json.JSONArray
import org.json.JSONObject

data class FreeTvConfig(
    val lists: Set<String> = emptySet(),
    val own: List<OwnPlaylist> = emptyList(),
    val children: Boolean = false,
    val guides: List<GuideLink> = emptyList(),
    val services: Set<String> = emptySet(),
    val hidden: Set<String> = emptySet(),
) {
    /**
     * Only chosen lists or own playlists count as a source; setUp is also true when just a
     * streaming service is picked.
     */
    val hasSource: Boolean get() = lists.isNotEmpty() || own.isNotEmpty()
    val setUp: Boolean get() = hasSource || services.isNotEmpty()
    val shownServices: List<StreamingService> get() = streamingServices.filter { it.id in services }

    /**
     * What stays after the user's hidden categories are applied.
     */
    fun visible(channels: List<FreeChannel>): List<FreeChannel> =
        if (hidden.isEmpty()) channels else channels.filterNot { it.group in hidden }

    /**
     * With links false, only own playlists marked fromFile are kept and guides become an empty
     * array; hidden is sorted so the output order stays stable.
     */
    fun toJson(links: Boolean = true): JSONObject = JSONObject()
        .put("lists", JSONArray(lists.toList()))
        .put("apps", JSONArray(services.toList()))
        .put("hidden", JSONArray(hidden.sorted()))
        .put("children", children)
        .put("own", JSONArray(own.filter { links || it.fromFile }.map {
            JSONObject().put("i", it.id).put("n", it.name).put("l", it.link)
        }))
        .put("guides", JSONArray((if (links) guides else emptyList()).map {
            JSONObject().put("i", it.id).put("l", it.link)
        }))

    companion object {
        // Matches ids of 1 to 40 letters, digits or hyphens, used for both own playlists and
        // guides.
        private val ID = Regex("[A-Za-z0-9-]{1,40}")

        /**
         * Drops blank / oversized names and caps the count at [MAX_HIDDEN].
         */
        fun cleanHidden(names: List<String>): Set<String> = names
            .filter { it.isNotBlank() && it.length <= 60 }
            .take(MAX_HIDDEN).toSet()
        // Filtering runs before take, so blank entries don't use up the 2000 slots; toSet then
        // merges duplicates, which can leave fewer.
        private const val MAX_HIDDEN = 2000

        fun from(o: JSONObject?): FreeTvConfig {
            o ?: return FreeTvConfig()
            // List ids not found in communityLists are dropped.
            val known = communityLists.map { it.id }.toSet()
            val lists = o.optJSONArray("lists")?.let { a ->
                (0 until a.length()).map { a.optString(it) }
            }.orEmpty().filter { it in known }.toSet()
            // names get clamped and links re-validated
            val own = o.optJSONArray("own")?.let { a ->
                (0 until a.length()).mapNotNull { a.optJSONObject(it) }
            }.orEmpty().filter { ID.matches(it.optString("i")) }.map {
                OwnPlaylist(it.optString("i"), it.optString("n").take(60), it.optString("l").take(2000))
            }.filter { it.link.isEmpty() || isWebAddress(it.link) } // an empty link is kept
            val guides = o.optJSONArray("guides")?.let { a ->
                (0 until a.length()).mapNotNull { a.optJSONObject(it) }
            }.orEmpty().filter { ID.matches(it.optString("i")) }
                .map { GuideLink(it.optString("i"), it.optString("l").take(2000)) }
                .filter { isWebAddress(it.link) }
            // A missing "apps" key defaults to "pluto" when some list or own playlist survived,
            // while an empty array stays empty.
            val services = o.optJSONArray("apps")?.let { a ->
                (0 until a.length()).map { a.optString(it) }
                    .filter { id -> streamingServices.any { it.id == id } }.toSet()
            } ?: if (lists.isEmpty() && own.isEmpty()) emptySet() else setOf("pluto")

            val hidden = o.optJSONArray("hidden")?.let { a ->
                (0 until a.length()).map { a.optString(it) }
            }.orEmpty()
            // The caps of 30 own playlists and 5 guides apply after filtering, and a missing
            // "children" reads as false.
            return FreeTvConfig(lists, own.take(30), o.optBoolean("children"), guides.take(5), services, cleanHidden(hidden))
        }
    }
}
