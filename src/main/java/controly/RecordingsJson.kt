package controly

import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** Recorder's stamp at the end of a file's name, "2026-03-14 21-05" or "2026-03-14 21-05 (2)". */
private val stamp = Regex(""" (\d{4}-\d{2}-\d{2} \d{2}-\d{2})( \(\d+\))?$""")

/** When a job began, read from the stamp Recorder put in its name (a job keeps no start time). */
private fun startedAt(file: File): Long =
    stamp.find(file.nameWithoutExtension)?.groupValues?.get(1)
        ?.let { runCatching { SimpleDateFormat("yyyy-MM-dd HH-mm", Locale.UK).parse(it)?.time }.getOrNull() }
        ?: System.currentTimeMillis()

/** "Channel - Programme 2026-03-14 21-05" shows as "Programme"; another app's file keeps its name. */
private fun titleOf(file: File): String =
    file.nameWithoutExtension.replace(stamp, "").let { it.substringAfter(" - ").ifBlank { it } }

private fun sizeText(bytes: Long): String =
    if (bytes >= 1_000_000_000) "%.1f GB".format(Locale.UK, bytes / 1e9) else "${bytes / 1_000_000} MB"

/**
 * The Recordings page as JSON for the web remote and the phone: every row of [recordingRows],
 * plus the two filter chip lists, so the page filters without asking again.
 */
fun recordingsJson(store: Store, files: List<File>): JSONObject {
    fun chips(list: List<Pair<String, String>>) =
        JSONArray(list.map { JSONObject().put("id", it.first).put("label", it.second) })
    return JSONObject().put("rows", Series.json(recordingRows(store, files)))
        .put("kinds", chips(Series.kinds)).put("states", chips(Series.states))
}

/**
 * Every row of the Recordings page (recording now, failed, scheduled, series links, and the
 * [files] from savedRecordings) in the order Series.show gives them. Row ids are "j:" (Recorder
 * job), "s:" (booking), "r:" (series link) and "f:" (file name), as removeRecording takes them.
 * Runs on the UI thread: it reads the store and the jobs.
 */
fun recordingRows(store: Store, files: List<File>): List<RecRow> {
    val rules = store.series
    // A job still writing, or one that failed, has its own row, so its file isn't listed twice.
    val jobs = Recorder.jobs.filter { it.state == Recorder.State.Running || it.state == Recorder.State.Failed }
    val busy = jobs.map { it.file }.toSet()
    val jobRows = jobs.map { job ->
        val running = job.state == Recorder.State.Running
        RecRow(
            "j:${job.id}", Series.kindOf(job.file.name, rules), if (running) "recording" else "failed",
            job.title.substringAfter(" - "),
            if (running) listOf(job.channel, sizeText(job.bytes)).filter { it.isNotEmpty() }.joinToString("  ·  ")
            else job.error,
            startedAt(job.file),
        )
    }
    val fileRows = files.filter { it !in busy }.map { file ->
        val at = file.lastModified()
        RecRow(
            "f:${file.name}", Series.kindOf(file.name, rules), "recorded", titleOf(file),
            "${Series.time(at)}  ·  ${sizeText(file.length())}", at,
        )
    }
    return Series.show(jobRows + fileRows + Series.toRows(store.scheduled, rules), "all", "all")
}
