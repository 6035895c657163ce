package controly

import org.json.JSONArray
import org.json.JSONObject

/**
 * Cinema mode - which lights to dim for a movie, how far, and when the dark window closes. The shape of the
 * choice, the light filter and the window test are pure, so they can be unit-tested.
 */
data class CinemaChoice(
    /** Which lights to dim, by [PhoneItem.id]. */
    val lights: Set<String> = emptySet(),
    /** Target brightness %, one of [LEVELS]. */
    val level: Int = 10,
    /** Minutes before the END of the movie at which the dark window closes. */
    val minutes: Int = 5,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("lights", JSONArray(lights.toList()))
        .put("level", level)
        .put("minutes", minutes)

    companion object {

        val LEVELS = listOf(1, 5, 10, 20, 30)
        val MINUTES = listOf(1, 2, 3, 5, 7, 10)

        /** Anything missing, stale or out of range gets its default rather than failing. */
        fun from(o: JSONObject?): CinemaChoice {
            if (o == null) return CinemaChoice()
            val arr = o.optJSONArray("lights")
            // Empty or over-120-character ids are dropped and at most 40 are kept. Duplicates
            // merge only after the cap, so the set can hold fewer than 40.
            val lights = (if (arr != null) (0 until arr.length()).map { arr.optString(it) } else emptyList())
                .filter { it.length in 1..120 }
                .take(40)
                .toSet()
            // A stored level outside LEVELS, such as 15, becomes 10 rather than being rounded.
            val level = o.optInt("level", 10).takeIf { it in LEVELS } ?: 10
            val minutes = o.optInt("minutes", 5).takeIf { it in MINUTES } ?: 5
            return CinemaChoice(lights, level, minutes)
        }

        /** The lights this mode can act on: Tapo devices and Home Assistant lights. */
        fun dimmable(items: List<PhoneItem>): List<PhoneItem> = items.filter {
            it.id.startsWith("tapo:") || it.id.startsWith("ha:light.")
        }

        /**
         * Should the lights be dark at this playhead position? Yes from the start of the movie until
         * [minutes] before its end; never for a negative position.
         */
        fun darkAt(position: Long, length: Long, minutes: Int): Boolean {
            if (position < 0L) return false
            // Long arithmetic; with minutes 5 the lead is 300_000 ms.
            val lead = minutes * 60_000L
            // A programme not longer than the lead plus a minute is never dimmed.
            if (length <= lead + 60_000L) return false
            // Example: with length 7_200_000 and minutes 5, it is dark while position < 6_900_000
            // and light from there to the end.
            return position < length - lead
        }
    }
}
