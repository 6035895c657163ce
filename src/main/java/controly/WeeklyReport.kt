package controly

import org.json.JSONArray
import org.json.JSONObject
import java.time.DayOfWeek
import java.time.LocalDateTime
import java.time.format.TextStyle
import java.util.Locale
import java.util.Date
import kotlin.concurrent.thread

/**
 * The weekly family report: screen time, viewing and stars for each child over the week.
 *
 * There is no scheduler; [poll] is asked whether it is Sunday evening and whether this
 * week's report has already gone out.
 */
object WeeklyReport {
    fun enabled(store: Store): Boolean = saved(store, "weekly_on") == "1"

    fun setEnabled(store: Store, on: Boolean) { store.putData("weekly_on", if (on) "1" else "0") }

    /**
     * Divides by 60, rounding half up: 89 gives 1, 90 gives 2.
     */
    private fun Int.minutes() = (this + 30) / 60

    /**
     * For example, 135 gives "2 h 15 min" and 45 gives "45 min".
     */
    private fun fmt(minutes: Int): String =
        if (minutes >= 60) "${minutes / 60} h ${minutes % 60} min" else "$minutes min"

    /** The whole week as data, which the text rendering is built from. */
    fun json(store: Store): JSONObject {
        // Admin profiles are left out, so only children appear.
        val kids = store.profiles.filter { !it.admin }
        val report = JSONObject()
        report.put("enabled", enabled(store))
        report.put("last", saved(store, "weekly_last"))
        report.put("kids", JSONArray(kids.map { k ->
            val days = ActivityLog.week(store, k.id)
            // A day with no record counts as zero. The week is summed before rounding, so it can
            // differ from the sum of the rounded daily figures.
            val total = days.sumOf { it.second?.optInt("s") ?: 0 }
            JSONObject().put("name", k.name).put("avatar", k.avatarText)
                .put("minutes", total.minutes())
                .put("days", JSONArray(days.map {
                    // Locale.UK keeps the day abbreviations in English whatever the device locale
                    // is.
                    JSONObject().put("day", it.first.dayOfWeek.getDisplayName(
                            TextStyle.SHORT, Locale.UK))
                        .put("minutes", (it.second?.optInt("s") ?: 0).minutes())
                }))
                .put("watched", JSONArray(days.flatMap { strings(it.second?.optJSONArray("w")) }
                    .distinct().take(12)))
                .put("stars", days.sumOf { it.second?.optInt("t") ?: 0 })
                .put("limit", k.dailyMinutes)
        }))
        return report
    }

    /** A plain-text rendering of the report. */
    fun text(store: Store): String {
        val kids = json(store).getJSONArray("kids")
        if (kids.length() == 0) return "There are no children's profiles to report on yet."
        return buildString {
            append("Controly TV: ${"the week"} for your family\n")
            for (i in 0 until kids.length()) {
                val k = kids.getJSONObject(i)
                append("\n${k.optString("avatar")} ${k.optString("name")}\n")
                append("Screen time: ${fmt(k.optInt("minutes"))}")
                // A limit of zero or less is not shown.
                if (k.optInt("limit") > 0) append(" (limit ${fmt(k.optInt("limit"))} a day)")
                append("\n")
                val days = k.getJSONArray("days")
                append((0 until days.length()).joinToString("  ") {
                    val d = days.getJSONObject(it)
                    "${d.optString("day")} ${d.optInt("minutes")}m"
                })
                val watched = strings(k.optJSONArray("watched"))
                append(if (watched.isEmpty()) "\nWatched: nothing recorded\n"
                       else "\nWatched: ${watched.joinToString(", ")}\n")
                append("Stars earned: ${k.optInt("stars")}\n")
            }
        }.trim()
    }

    /** Record the send, notify, and email it to the parent if there is a way to. */
    fun send(store: Store, done: (String) -> Unit = {}) {
        val text = text(store)
        // This is stamped before emailing, so it records the attempt even if the email fails.
        store.putData("weekly_last", ukFormat("EEE d MMM HH:mm", Date()))
        Notifications.add("📊 The weekly report for the family is ready", true)
        val address = AlertMail.token(store)
        if (address == null) {
            done("Report ready. Add an email address under Email alerts to have it emailed too.")
            return
        }
        // Mail goes out on a daemon thread, and done runs on that thread. A non-null result from
        // send is passed through as the message.
        thread(isDaemon = true) {
            done(AlertMail.send(address, "weekly-report", text = text) ?: "Report emailed.")
        }
    }

    /** Fires once, from 6 p.m. on a Sunday, if it is on. */
    fun poll(store: Store, now: LocalDateTime = LocalDateTime.now()) {
        if (!enabled(store)) return
        // Any time from 18:00 until midnight on Sunday qualifies.
        if (now.dayOfWeek != DayOfWeek.SUNDAY || now.hour < 18) return
        val today = now.toLocalDate().toString()
        // Keyed by date, so later polls that evening do nothing. It is marked before sending, so a
        // failed send is not retried that day.
        if (saved(store, "weekly_sent") == today) return
        store.putData("weekly_sent", today)
        send(store)
    }
}
