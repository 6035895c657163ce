package controly

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Chores, stored as one JSON blob keyed by profile id:
 * ```
 * {
 *   "<pid>": [ {"i": "<uuid>", "t": "text", "d": "<done on>"}, ... ]
 * }
 * ```
 * Parsing is a pure seam (`parse`/`toJson`) with no Android in it.
 *
 * Sort order is array order (no per-chore order field).
 */
object ChoreStore {

    /**
     * Parse the blob into profileId -> Chore list.
     *
     * Whatever is stored is a legitimate input: an unreadable blob parses as empty, every field falls
     * back to its defensive value, and a bad ELEMENT is skipped rather than failing its neighbours.
     */
    fun parse(json: String): Map<String, List<Chore>> {
        val root = try {
            JSONObject(json)
        } catch (_: Throwable) {
            JSONObject()
        }
        // A key whose value is not an array still maps to a profile, with an empty list.
        return root.keys().asSequence().associateWith { pid ->
            val arr = root.optJSONArray(pid) ?: JSONArray()
            (0 until arr.length())
                .mapNotNull { arr.optJSONObject(it) }
                .mapNotNull { o ->
                    // Bound the text to 80 characters; a chore with no text is dropped.
                    val t = o.optString("t").trim().take(80)
                    if (t.isEmpty()) null
                    else Chore(
                        id = o.optString("i").ifBlank { UUID.randomUUID().toString() },
                        text = t,
                        doneOn = o.optString("d"),
                    )
                }
        }
    }

    fun toJson(all: Map<String, List<Chore>>): String = JSONObject().apply {
        // A profile with no chores is left out, so parsing after toJson gives no key for it rather
        // than an empty list.
        for ((pid, chores) in all) if (chores.isNotEmpty()) put(
            pid, JSONArray(chores.map { JSONObject().put("i", it.id).put("t", it.text).put("d", it.doneOn) }),
        )
    }.toString()
}
