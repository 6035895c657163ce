package controly

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/** Keeps the recent notices so the bell shows a real list instead of a count on
 *  its own. Kept as one small file in the folder given to [attach]. */
object Notifications {
    private const val MAX = 30
    private var file: File? = null

    /**
     * Held as Compose state and always replaced, never changed in place, so readers recompose on
     * each change.
     */
    var items: List<Notice> by mutableStateOf(emptyList())
        private set

    @Synchronized
    fun attach(folder: File) {
        file = File(folder, "notifications.json")
        // A missing file, bad JSON or any entry without "t" gives an empty list. The missing file
        // is the normal first run. Missing "g" and "a" read as false and 0.
        items = runCatching {
            val arr = JSONArray(file!!.readText())
            (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                Notice(o.getString("t"), o.optBoolean("g"), o.optLong("a"))
            }
        }.getOrDefault(emptyList())
    }

    /** Adds a notice, cut to 200 characters; newest first, with a cap so the
     *  file never grows without limit. */
    @Synchronized
    fun add(text: String, good: Boolean) {
        // Beyond the 30 newest, the oldest drop off.
        items = (listOf(Notice(text.take(200), good, System.currentTimeMillis())) + items).take(MAX)
        save()
    }

    @Synchronized
    fun clear() { items = emptyList(); save() }

    /**
     * Before [attach] there is no file, so notices stay in memory only. A failed write is dropped
     * without a word.
     */
    private fun save() {
        runCatching {
            val f = file ?: return@runCatching
            val arr = JSONArray(items.map {
                JSONObject().put("t", it.text).put("g", it.good).put("a", it.at)
            })
            f.writeText(arr.toString())
        }
    }

    /** When it happened, as UK display time. */
    fun whenText(at: Long): String =
        ukFormat("d MMM HH:mm", Date(at))

    /** The bell's own list for reading back: each notice with its time. */
    fun json(): JSONObject {
        // These keys are longer than the file's short ones and add the formatted time.
        val arr = JSONArray(items.map {
            JSONObject().put("text", it.text).put("good", it.good).put("at", it.at)
                .put("time", whenText(it.at))
        })
        return JSONObject().put("items", arr)
    }

}
