package controly

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Records broadcasts and downloads video to a chosen folder.
 *
 * The journey of one recording:
 *  - turned into a file name that is safe on every system,
 *  - given a home folder (made if it does not already exist),
 *  - streamed from the network straight to that file, never loaded whole into memory,
 *  - followed by a notification to say it worked, or why it could not.
 *
 * A job knows its own folder, so several can write in different places at once,
 * and two recordings made on the same minute never end up inside the one file.
 */
object Recorder {

    enum class State { Running, Done, Failed, Stopped }

    /** One recording in progress or one already finished. */
    class Job(
        val title: String,
        val live: Boolean,
        val file: File,
        val key: String,
        val endsAt: Long
    ) {
        val id: String = UUID.randomUUID().toString()
        /** The channel of a scheduled recording, whose title Schedule writes as "Channel - Programme"; empty otherwise. */
        val channel: String get() = title.substringBefore(" - ", "")
        var state: State by mutableStateOf(State.Running)
        var bytes: Long by mutableStateOf(0L)
        var total: Long by mutableStateOf(0L)
        var error: String by mutableStateOf("")

        /**
         * This is set from the UI thread and read by the worker thread.
         */
        @Volatile internal var cancelled = false

        /** The request that is being read, kept so it can be cut off right away. */
        @Volatile internal var call: Call? = null
        internal var worker: Thread? = null

        fun stop() { cancelled = true; call?.cancel() }
        fun await(millis: Long = 5000) { worker?.join(millis) }
    }

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .build()

    /** Every recording attempted this session, newest first. */
    val jobs: SnapshotStateList<Job> = mutableStateListOf<Job>()

    /** Fired when a recording ends, with a message worth putting on screen. */
    var onEnded: (String) -> Unit = {}

    val running: List<Job> get() = jobs.filter { it.state == State.Running }
    fun runningFor(key: String): Job? = jobs.firstOrNull { it.key == key && it.state == State.Running }

    fun defaultFolder(): File = File(System.getProperty("user.home"), "Videos/Controly TV")

    fun folder(chosen: String): File = if (chosen.isBlank()) defaultFolder() else File(chosen)

    /**
     * A name safe to use on Windows, macOS and Linux. Keeps spaces, braces and apostrophes,
     * which are welcome in a name, and drops only the characters an operating system refuses.
     */
    fun safeName(text: String): String {
        // For example, "News: 9/10?" becomes "News 9 10". Trailing dots are dropped as well.
        val cleaned = text
            .replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1f]+"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
            .trimEnd('.')
            .take(80)
        // A title made only of refused characters, such as "???", still gets a name.
        return cleaned.ifBlank { "Recording" }
    }

    /** The form of a name this recorder gives its files: "Show 2026-03-14 21-05.mp4" or "Show 2026-03-14 21-05 (2).mp4". */
    private val ownName = Regex(""".+ \d{4}-\d{2}-\d{2} \d{2}-\d{2}( \(\d+\))?\.[A-Za-z0-9]+""")

    /** Whether a file name has the form this recorder gives its files. */
    fun isOwnName(name: String): Boolean = name.matches(ownName)

    /**
     * For example, ".../clip.MKV?x=1" gives "mkv", and an address with no known ending gives
     * "mp4".
     */
    private val videoEndings = setOf("mp4", "mkv", "avi", "m4v", "mov", "ts", "mpg", "wmv", "flv", "webm")

    /**
     * The right ending for what is coming: streams arrive as .ts, and a file keeps the ending
     * in its address when that is a sensible video ending, or else gets .mp4.
     */
    private fun extensionOf(url: String, live: Boolean): String =
        if (live) "ts"
        else url.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "")
            .lowercase(Locale.ROOT).let { if (it in videoEndings) it else "mp4" }

    /** The first name that is free: "Show date.mp4", then "Show date (2).mp4" and so on. */
    private fun freshFile(folder: File, name: String, extension: String): File {
        var file = File(folder, "$name.$extension")
        var n = 2
        // Running jobs are checked too, because a job's file only appears once its thread opens
        // it. Two starts in the same minute would otherwise get the same name.
        while (file.exists() || running.any { it.file == file }) {
            file = File(folder, "$name ($n).$extension")
            n++
        }
        return file
    }

    /**
     * Starts a recording and returns its job. Asking to record something already being
     * recorded hands back the running one instead of making a second file.
     */
    fun start(
        title: String,
        url: String,
        key: String,
        live: Boolean,
        chosenFolder: String,
        minutes: Int,
        endsAt: Long = 0
    ): Job {
        runningFor(key)?.let { return it }

        val wanted = folder(chosenFolder)
        val where = when {
            wanted.isDirectory -> wanted
            // mkdirs can throw rather than return false. Either way, the recording falls back to
            // the default folder.
            runCatching { wanted.mkdirs() }.getOrDefault(false) -> wanted
            else -> defaultFolder().apply { mkdirs() }
        }

        // The hyphen between hour and minute keeps colons out of the name and matches the ownName
        // form.
        val stamp = SimpleDateFormat("yyyy-MM-dd HH-mm", Locale.UK).format(Date())
        // A given endsAt wins. Otherwise minutes is multiplied as a Long so large values cannot
        // overflow an Int. For example, 90 minutes adds 5,400,000 ms.
        val full = if (endsAt > 0) endsAt
        else if (live && minutes > 0) System.currentTimeMillis() + minutes * 60_000L else 0L

        val job = Job(title, live, freshFile(where, safeName(title) + " " + stamp, extensionOf(url, live)), key, full)
        jobs.add(0, job)

        // Each recording runs on its own daemon thread.
        val thread = Thread({ run(job, url) }, "recorder")
        // A daemon thread does not keep the application alive on exit.
        thread.isDaemon = true
        thread.start()
        job.worker = thread
        return job
    }

    fun clearFinished() {
        jobs.removeAll { it.state != State.Running }
    }

    fun stopAll() {
        // Every job is told to stop before any waiting starts, so the waits overlap.
        val stopping = running
        stopping.forEach { it.stop() }
        stopping.forEach { it.await(2000) }
    }

    private fun ui(block: () -> Unit) = SwingUtilities.invokeLater(block)

    private fun run(job: Job, url: String) {
        var bytes = 0L
        var state = State.Done
        var problem = ""
        try {
            val request = client.newCall(Request.Builder().url(url)
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 9) TVLauncher/0.1").build())
            // The call is stored before execute so stop() can cut off the blocking read.
            job.call = request
            request.execute().use { response ->
                if (!response.isSuccessful) throw IOException("the service answered ${response.code}")
                val body = response.body ?: throw IOException("no data")
                // An unknown length comes back as -1 and becomes 0, which turns off the part-way
                // check below.
                val total = body.contentLength().coerceAtLeast(0)
                // Job fields are Compose state, so every write is posted to the Swing thread.
                ui { job.total = total }

                FileOutputStream(job.file).use { out ->
                    val input = body.byteStream()
                    val buffer = ByteArray(1 shl 16)
                    var beat = 0L
                    // The time limit is checked only between reads, so a stalled read ends on
                    // cancel or after the 40-second read timeout. An endsAt of zero or less means
                    // no limit.
                    while (!job.cancelled && (job.endsAt <= 0 || System.currentTimeMillis() < job.endsAt)) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        bytes += read
                        // Because beat starts at 0, the first read always posts progress. After
                        // that, progress is posted at most about every 700 ms.
                        if (System.currentTimeMillis() - beat > 700) {
                            beat = System.currentTimeMillis()
                            // The count is copied into a val so the posted block writes this
                            // value, not whatever bytes holds when the block runs.
                            val so = bytes
                            ui { job.bytes = so }
                        }
                    }
                }
                // A download that ends before its stated length has failed; a live stream is not held to one.
                if (!job.cancelled && !job.live && total > 0 && bytes < total) {
                    throw IOException("it stopped part way")
                }
            }
            if (bytes == 0L && !job.cancelled) throw IOException("the service sent nothing")
        } catch (e: Exception) {
            state = State.Failed
            problem = explain(e)
        }
        // Cancelling the call makes the read throw, so a stop would look like Failed. The
        // cancelled flag takes priority.
        if (job.cancelled) state = State.Stopped

        // Nothing to keep: no file should sit on disk claiming to be a recording.
        if (bytes == 0L) job.file.delete()

        val finished = state
        val kept = bytes
        ui {
            job.bytes = kept
            job.error = problem
            job.state = finished
            val kind = if (job.live) "Recording" else "Download"
            val message = when (finished) {
                State.Done -> "✅ $kind saved: ${job.title}"
                State.Stopped -> "⏹ $kind stopped: ${job.title}"
                else -> "⚠️ $kind failed: ${job.title}. $problem"
            }
            Notifications.add(message, finished != State.Failed)
            onEnded(message)
        }
    }

    /** A plain reason, not a stack trace, fit for a notification. */
    private fun explain(e: Exception): String {
        val text = e.message.orEmpty().lowercase(Locale.ROOT)
        return when {
            "not enough space" in text || "no space" in text -> "there is no space left to save it"
            "denied" in text -> "the folder can't be written to"
            "unknown host" in text || "unreachable" in text || "timed out" in text || "timeout" in text ->
                "could not reach the server"
            else -> e.message?.take(80) ?: e.javaClass.simpleName
        }
    }
}
