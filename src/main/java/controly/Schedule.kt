package controly

import java.util.Date
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Scheduled recordings: programmes marked to be captured when they air. Bookings are
 * only acted on while Controly TV is open and this PC is awake.
 */
object Schedule {

    private const val LEAD_SECONDS = 30L   // start a little early so nothing is lost
    private const val TAIL_SECONDS = 120L  // run a little past the end for overrun

    /**
     * The short keys must stay in step with parse.
     */
    fun toJson(list: List<Scheduled>): String =
        JSONArray(list.map {
            JSONObject().put("id", it.id).put("c", it.channelId).put("n", it.channelName)
                .put("t", it.title).put("s", it.start).put("e", it.end).put("se", it.series)
        }).toString()

    /**
     * Any malformed entry, including one missing "id", discards the whole list rather than part of
     * it; the other fields default to "" or 0.
     */
    fun parse(text: String): List<Scheduled> = runCatching {
        val arr = JSONArray(text)
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            Scheduled(o.getString("id"), o.optString("c"), o.optString("n"),
                o.optString("t"), o.optLong("s"), o.optLong("e"), o.optString("se"))
        }
    }.getOrDefault(emptyList())

    /** Is this programme already scheduled? */
    fun find(store: Store, channelId: String, start: Long): Scheduled? =
        store.scheduled.firstOrNull { it.channelId == channelId && it.start == start }

    /**
     * start is in epoch seconds; Date wants milliseconds.
     */
    fun whenText(item: Scheduled): String =
        ukFormat("EEE d MMM HH:mm", Date(item.start * 1000))

    /**
     * Toggle a programme in or out of the schedule. Returns a human message for
     * the UI. A booked programme is cancelled and a running recording is stopped;
     * otherwise a programme on air is recorded now, a future one is booked, and a
     * finished one is refused.
     */
    fun toggle(store: Store, channel: IptvChannel, programme: IptvProgramme, now: Long = System.currentTimeMillis() / 1000): String {
        val existing = find(store, channel.id, programme.start)
        // Built up front only to derive recordingKey; it is saved only in the future-booking
        // branch.
        val item = Scheduled(UUID.randomUUID().toString(), channel.id, channel.name,
            programme.title, programme.start, programme.end)
        val running = Recorder.runningFor(item.recordingKey)

        return when {
            // A booking is cancelled before a running capture is checked, so one press never does
            // both.
            existing != null -> {
                // Cancelling a booking for THIS showing is an explicit "do not record this one":
                // remember it as skipped in the series so it is not booked again.
                store.saveSeries(Series.skip(store.series, existing, now))
                store.saveScheduled(store.scheduled - existing); "Cancelled: ${programme.title}" }
            running != null -> { running.stop(); "Stopped recording ${programme.title}" }
            // Already over: nothing left to record.
            programme.end <= now -> "That programme has finished."
            // Airing right now: capture whatever remains.
            programme.start <= now -> {
                val job = begin(store, channel, programme.title, item.recordingKey, programme.end)
                "⏺ Recording ${programme.title} now, to ${job.file.parent}"
            }
            // Future: book an automatic capture and tell the user how it will be honoured.
            else -> {
                // Bookings are kept ordered by start time.
                store.saveScheduled((store.scheduled + item).sortedBy { it.start })
                "Will record ${programme.title} at ${clock(programme.start)}. " +
                    "Leave Controly TV open and this PC awake."
            }
        }
    }

    // ---- series link ---------------------------------------------------------

    /** When series listings were last fetched; refreshes are throttled on it. */
    private var lookedAt = 0L

    /** Turn on a series link for [programme] AND book its known airings, so pressing it has an
     *  immediate effect rather than waiting for the next guide refresh. Returns a message. */
    fun series(store: Store, channel: IptvChannel, programme: IptvProgramme,
               known: List<IptvProgramme>, now: Long = System.currentTimeMillis() / 1000): String {
        // Already linked? Say so rather than creating a duplicate rule.
        if (store.series.any { it.matches(channel.id, programme.title) })
            return "${programme.title} already has a series link."
        // New series, so listings are fresh on the next refresh.
        lookedAt = 0
        val rule = SeriesRule(UUID.randomUUID().toString(), channel.id, channel.name,
            programme.title)
        store.saveSeries(store.series + rule)
        // Link anything already booked under this title to the new rule.
        store.saveScheduled(store.scheduled.map {
            if (rule.matches(it.channelId, it.title)) it.copy(series = rule.id) else it
        })
        // Start a capture right now if this showing is on air, under the programme key.
        if (programme.start <= now && programme.end > now)
            begin(store, channel, programme.title, "Programme:${channel.id}:${programme.start}", programme.end)
        // Book every episode we already know about (this one included).
        val fresh = Series.wanted(listOf(rule), store.scheduled, channel.id,
            (known + programme).distinctBy { it.start }, now)
        store.saveScheduled((store.scheduled + fresh).sortedBy { it.start })
        return "Series link set: ${programme.title} will be recorded every time it's on ${channel.name}."
    }

    /** Remove a series link and any bookings that came from it. */
    fun removeSeries(store: Store, id: String) {
        store.saveSeries(store.series.filterNot { it.id == id })
        // Drop the bookings the link made.
        store.saveScheduled(store.scheduled.filter { it.series != id })
    }

    /**
     * Book every series link's upcoming episodes. Throttled: it fetches listings at most
     * once every half hour, up to 50 entries per channel.
     */
    suspend fun refreshSeries(store: Store) {
        val now = System.currentTimeMillis()
        // lookedAt and now are in milliseconds, so 1_800_000 is half an hour; setting lookedAt to
        // 0 in series() makes the next call fetch straight away.
        if (store.series.isEmpty() || !store.iptv.isComplete || now - lookedAt < 1_800_000) return
        lookedAt = now
        val client = XtreamClient(store.iptv)
        // One fetch per distinct channel, no matter how many links share it.
        for (channelId in store.series.map { it.channelId }.distinct()) {
            // A channel whose guide fetch throws is skipped for this round; the throttle is
            // already set, so it is retried only after the next half hour.
            val listing = runCatching { client.guide(channelId, 50) }.getOrNull() ?: continue
            // Series.wanted takes seconds, hence now / 1000 here while the throttle works in
            // milliseconds.
            val fresh = Series.wanted(store.series, store.scheduled, channelId, listing, now / 1000)
            if (fresh.isNotEmpty()) {
                store.saveScheduled((store.scheduled + fresh).sortedBy { it.start })
            }
        }
    }

    /**
     * Remove one entry. Handles a recording in any state: a past / failed entry is
     * cleared from the list, a running one is stopped, a scheduled one is
     * unscheduled. `id` is "j:<jobid>" (Recorder), "s:<scheduledid>" (Schedule)
     * or "r:<seriesid>" (series link).
     */
    fun remove(store: Store, id: String, whole: Boolean = false) {
        // An id without ':' matches no branch below and removes nothing.
        val uid = id.substringAfter(':')
        when (id.substringBefore(':')) {
            "j" -> Recorder.jobs.firstOrNull { it.id == uid }?.let { j ->
                if (j.state == Recorder.State.Running) j.stop() else Recorder.jobs.remove(j)
            }
            "s" -> {
                // An unknown scheduled id is ignored.
                val e = store.scheduled.firstOrNull { it.id == uid } ?: return
                // With whole set, the series link and every booking it made go together.
                if (whole && e.series.isNotEmpty()) { removeSeries(store, e.series); return }
                // Cancelling one showing of a series is the same as skipping the airing.
                store.saveSeries(Series.skip(store.series, e, System.currentTimeMillis() / 1000))
                store.saveScheduled(store.scheduled.filter { it.id != uid })
            }
            "r" -> removeSeries(store, uid)
        }
    }

    /** Starts due bookings and drops missed ones. Returns any messages worth surfacing. */
    fun poll(store: Store, now: Long = System.currentTimeMillis() / 1000): List<String> {
        val list = store.scheduled
        if (list.isEmpty()) return emptyList()
        val messages = mutableListOf<String>()
        val keep = mutableListOf<Scheduled>()
        for (item in list) {
            when {
                // Finished entirely: drop it from the schedule.
                now >= item.end -> {
                    messages += "⚠️ Missed recording ${item.title}: Controly TV wasn't open, " +
                        "or this PC was asleep."
                }
                // Airing now (within the lead window): begin, and drop the booking.
                now >= item.start - LEAD_SECONDS && store.iptv.isComplete -> {
                    val channel = IptvChannel(item.channelId, 0, item.channelName)
                    begin(store, channel, item.title, item.recordingKey, item.end)
                    messages += "⏺ Recording ${item.title} on ${item.channelName}"
                }
                // Future, or airing but cannot begin yet: keep it.
                else -> keep += item
            }
        }
        // Save only when something was started or dropped, so a quiet poll writes nothing.
        if (keep.size != list.size) store.saveScheduled(keep)
        return messages
    }

    /** Build and start a recording that begins now and stops after the broadcast. */
    private fun begin(
        store: Store,
        channel: IptvChannel,
        title: String,
        key: String,
        endSeconds: Long,
    ): Recorder.Job {
        val url = XtreamClient(store.iptv).streamUrl(channel, "ts")
        // Absolute stop time in epoch milliseconds: a programme ending at second 1_000 gives
        // (1_000 + 120) * 1000 = 1_120_000, two minutes past the end.
        val stopAfterMs = (endSeconds + TAIL_SECONDS) * 1000
        // The file is remembered as this app's own, so the old-recordings sweep may later remove it.
        return Recorder.start(
            "${channel.name} - $title",
            url,
            key,
            true,
            store.prefs.recordFolder,
            0,
            stopAfterMs,
        ).also { OldRecordings.remember(store, listOf(it.file)) }
    }
}
