/*
 * Keeps a small JSON state file with an off flag, a random id and the time of the last report, and
 * builds at most one usage report per day from it. maybeSend asks due for a report, and due saves
 * the id and time before returning it; maybeSend then passes the report to the send function,
 * which by default POSTs it as JSON through one shared HTTP client. Switching off saves the flag
 * and drops the id, so switching back on later makes a new id. The clock and sender are
 * constructor parameters, so the daily rule can run without a network or real time.
 */
package controly

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Counts installs, what they run on and which version. Once a day at most:
 * a random id, sent only while this is on. Switching it off stays off.
 */
class CheckIn(
    folder: File,
    private val version: String,
    private val send: (String) -> Unit = { post(it) },
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val file = File(folder, "checkin.json")

    // A missing or unreadable file reads as an empty object, so a fresh install starts switched
    // on.
    var on by mutableStateOf(!read().optBoolean("off"))
        private set

    private fun read(): JSONObject =
        runCatching { JSONObject(file.readText()) }.getOrElse { JSONObject() }

    private fun write(data: JSONObject): Boolean = runCatching {
        file.parentFile.mkdirs()
        file.writeText(data.toString())
    }.isSuccess

    @Synchronized
    fun switch(to: Boolean) {
        // Reading, changing and writing all happen under the same lock as due, so a report being
        // prepared cannot save over the new flag.
        write(read().put("off", !to).also { if (!to) it.remove("id") })
        on = to
    }

    /**
     * The report, if one is due. The id and time are saved before anything
     * goes out, so a failed send isn't repeated.
     */
    @Synchronized
    private fun due(): String? {
        val data = read()
        val now = clock()
        val last = data.optLong("last")
        // A saved time of 0, or one later than now, counts as stale, so a clock set backwards
        // still lets a report go out; a report sent three hours ago is fresh, and due returns
        // null.
        val fresh = last in 1..now && now - last < DAY
        if (data.optBoolean("off") || fresh) return null
        // A saved id is reused only if it is exactly 32 lowercase hex digits; any other value is
        // replaced with a new one.
        val id = data.optString("id").takeIf { it.matches(ID) } ?: newId()
        // Nothing goes out unless the time was saved; otherwise every call would send again.
        if (!write(data.put("id", id).put("last", now))) return null
        return JSONObject()
            .put("id", id).put("platform", "windows").put("version", version)
            .toString()
    }

    fun maybeSend() {
        val report = due() ?: return
        // Send errors are dropped, and the day is already recorded, so the next attempt comes a
        // day later.
        runCatching { send(report) }
    }

    companion object {
        const val ADDRESS = "https://app.example/api/checkin"
        private const val DAY = 86_400_000L
        private val ID = Regex("[0-9a-f]{32}")
        /**
         * The client is built on first use; it does not follow redirects and gives up on a call
         * after 20 seconds.
         */
        private val http by lazy {
            OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .callTimeout(20, TimeUnit.SECONDS)
                .followRedirects(false)
                .build()
        }

        /**
         * The 16 random bytes become 32 hex digits, which is the form the ID pattern accepts.
         */
        private fun newId(): String {
            val bytes = ByteArray(16)
            SecureRandom().nextBytes(bytes)
            return bytes.joinToString("") { "%02x".format(it) }
        }

        fun post(body: String, address: String = ADDRESS) {
            val request = Request.Builder().url(address)
                .post(body.toByteArray().toRequestBody("application/json".toMediaType())).build()
            http.newCall(request).execute().close()
        }

        /**
         * Run only from an installed app with a known build.
         */
        fun shouldRun(
            installedAt: File? = AppUpdater.appFolder(),
            build: Long = AppUpdater.currentCode,
        ) = installedAt != null && build > 0
    }
}

const val CHECK_IN_ABOUT =
    "Sends a random ID, Android or Windows, and the app version, so we can count installs. See app.example/privacy."
