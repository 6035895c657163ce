/*
 * Reminders keeps programme reminders in a Store as a compact JSON array, with times in epoch
 * seconds. toggle adds or removes one keyed by channel id and start time. Callers run poll
 * repeatedly to take out due reminders and announce those not too late.
 */
package controly

import androidx.compose.runtime.internal.StabilityInferred
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

@StabilityInferred(parameters = 1)
object Reminders {
    private const val LEAD_SECONDS = 60L
    private const val LATE_SECONDS = 300L

    /**
     * Malformed JSON or an entry without "id" empties the whole list rather than keeping the good
     * entries.
     */
    fun parse(text: String): List<Reminder> = runCatching {
        val array = JSONArray(text)
        (0 until array.length()).map {
            val value = array.getJSONObject(it)
            Reminder(
                id = value.getString("id"),
                channelId = value.optString("c"),
                channelName = value.optString("n"),
                title = value.optString("t"),
                start = value.optLong("s")
            )
        }
    }.getOrDefault(emptyList())

    fun toJson(list: List<Reminder>): String = JSONArray(list.map {
        JSONObject()
            .put("id", it.id)
            .put("c", it.channelId)
            .put("n", it.channelName)
            .put("t", it.title)
            .put("s", it.start)
    }).toString()

    fun find(store: Store, channelId: String, start: Long): Reminder? =
        store.reminders.find { it.channelId == channelId && it.start == start }

    /**
     * A second toggle on the same channel and start removes the reminder; only programmes starting
     * after now can be added.
     */
    fun toggle(store: Store, channel: IptvChannel, programme: IptvProgramme, now: Long = System.currentTimeMillis() / 1000): String {
        val existing = find(store, channel.id, programme.start)
        return if (existing != null) {
            store.saveReminders(store.reminders - existing)
            "Reminder removed: ${programme.title}"
        } else if (programme.start > now) {
            val reminder = Reminder(UUID.randomUUID().toString(), channel.id, channel.name, programme.title, programme.start)
            store.saveReminders((store.reminders + reminder).sortedBy { it.start })
            "I'll remind you before ${programme.title} at ${clock(programme.start)}. Leave Controly TV open."
        } else {
            "That programme has already started."
        }
    }

    /**
     * Removes reminders whose alarm time has passed and returns those worth
     * announcing. Entries more than five minutes late are dropped silently.
     */
    fun poll(store: Store, now: Long = System.currentTimeMillis() / 1000): List<Reminder> {
        val all = store.reminders
        // A reminder is due LEAD_SECONDS before start: start 1000 is due from now 940.
        val due = all.filter { it.start - LEAD_SECONDS <= now }
        if (due.isEmpty()) return emptyList()
        store.saveReminders(all - due.toSet())
        // Due entries are already removed, so start 1000 polled at 1300 vanishes without being
        // returned.
        return due.filter { it.start + LATE_SECONDS > now }
    }
}
