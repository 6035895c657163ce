package controly

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Problem reports. The user writes what went wrong and the app sends it to the Controly server,
 * together with the most recent crash logs.
 *
 * send() fails soft: it returns null on success and a message the UI can show on failure.
 */
object ProblemReport {
    private const val URL = "https://app-reports.example/api/reports"

    /** Up to three recent crash logs, each cut to 6000 characters. */
    private fun crashes(): List<String> =
        CrashLog.files.list().take(3).map { it.text.take(6000) }

    /** What would be sent, so the user can see it before they send it. */
    fun preview(note: String): String {
        // Counts the same three-log cap that send() attaches, so the preview matches the upload.
        val n = crashes().size
        return buildString {
            append("Controly TV ${AppUpdater.currentName}, ${System.getProperty("os.name")}\n")
            if (note.isNotBlank()) append("Note: ${note.trim().take(1000)}\n")
            append("$n recent crash report${if (n == 1) "" else "s"} attached")
        }
    }

    /** Sends the report. Returns null on success, or a short message on failure. Never throws. */
    fun send(note: String): String? = runCatching {
        // The note gets the same trim and 1000-character cap as the preview.
        val body = JSONObject()
            .put("version", AppUpdater.currentName)
            .put("android", "Windows")
            .put("model", System.getProperty("os.name"))
            .put("note", note.trim().take(1000))
            .put("crashes", JSONArray(crashes()))
        val request = Request.Builder()
            .url(URL)
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        // This call blocks, so it belongs off the UI thread. Any thrown exception, such as having
        // no network, ends in the fallback message below. use closes the response whichever branch
        // returns.
        OkHttpClient().newCall(request).execute().use { response ->
            when {
                response.isSuccessful -> null
                // These two codes are read as the endpoint not being live yet rather than a failed
                // report.
                response.code == 404 || response.code == 503 ->
                    "The Controly server isn't taking reports yet."
                else -> "The server answered ${response.code}."
            }
        }
    }.getOrElse {
        "Couldn't reach the Controly server. Check the internet and try again."
    }
}
