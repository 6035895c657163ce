/*
 * Converts GamePlay lists to and from a JSON array keyed by single letters.
 */
package controly

import org.json.JSONArray
import org.json.JSONObject

object GamePlays {

    // Any malformed input yields an empty list
    fun parse(text: String): List<GamePlay> = runCatching {
        val arr = JSONArray(text)
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Keys t, s and r are required, so one missing field empties the whole result; w
            // defaults to empty and a to 0.
            GamePlay(o.getString("t"), o.getString("s"), o.getString("r"), o.optString("w"), o.optLong("a"))
        }
    }.getOrDefault(emptyList())

    fun toJson(list: List<GamePlay>): String = JSONArray(list.map {
        JSONObject().put("t", it.title).put("s", it.systemId).put("r", it.path).put("w", it.raw).put("a", it.at)
    }).toString()
}
