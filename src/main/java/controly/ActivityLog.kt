/*
 * Records each profile's daily counters in the store as one JSON object keyed by ISO date, then by
 * profile id; each entry holds s for seconds, t for stars and w for up to 20 distinct titles.
 * Every write goes through edit, which loads the object, finds or creates today's entry and saves
 * only when the change reports true. week reads the same object back for the last seven days,
 * oldest first.
 */
package controly

import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate

/** Each profile's daily activity (seconds of screen time, stars and watched
 *  titles), kept for three weeks. */
object ActivityLog {
    private const val KEY = "activity_log"

    private fun edit(store: Store, profileId: String, change: (JSONObject) -> Boolean) {
        val root = savedObject(saved(store, KEY))
        val today = LocalDate.now().toString()
        val day = root.optJSONObject(today) ?: JSONObject()
            .also { root.put(today, it) }
        val entry = day.optJSONObject(profileId) ?: JSONObject().also { day.put(profileId, it) }
        // A false result skips pruning and saving, so any day or entry created above for it is
        // thrown away.
        if (!change(entry)) return
        // Keep the last three weeks only.
        val cutoff = LocalDate.now().minusDays(21).toString()
        // yyyy-MM-dd strings sort in calendar order, so this string comparison removes every day
        // before the cutoff.
        root.keys().asSequence().toList().filter { it < cutoff }.forEach { root.remove(it) }
        store.putData(KEY, root.toString())
    }

    fun addSeconds(store: Store, profileId: String, seconds: Int) = edit(store, profileId) {
        it.put("s", it.optInt("s") + seconds); true
    }

    fun stars(store: Store, profileId: String, count: Int) = edit(store, profileId) {
        it.put("t", it.optInt("t") + count); true
    }

    fun watched(store: Store, profileId: String, title: String) {
        val name = title.trim().take(80)
        if (name.isEmpty()) return
        edit(store, profileId) {
            val list = it.optJSONArray("w") ?: JSONArray().also { a -> it.put("w", a) }
            when {
                list.strings().any { t -> t == name } -> false
                list.length() >= 20 -> false
                else -> { list.put(name); true }
            }
        }
    }

    /** The last seven days, date then that day's entry (or null when nothing
     *  was recorded). */
    fun week(store: Store, profileId: String): List<Pair<LocalDate, JSONObject?>> {
        val root = savedObject(saved(store, KEY))
        return (6 downTo 0).map { back ->
            val date = LocalDate.now().minusDays(back.toLong())
            date to root.optJSONObject(date.toString())?.optJSONObject(profileId)
        }
    }
}
