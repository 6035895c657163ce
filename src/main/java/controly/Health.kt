package controly

import java.io.File
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

/**
 * Diagnostics gathered on the machine itself: a list of facts about the
 * installation and a set of checks run in parallel. A check that fails
 * carries advice.
 */
object Health {

    /**
     * Built on first use. The 8-second call timeout caps the whole request, redirects included,
     * well inside the 15-second wait.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(4, TimeUnit.SECONDS)
            .callTimeout(8, TimeUnit.SECONDS)
            .build()
    }

    /** Anything answering over HTTP counts as reachable; the status is shown verbatim. */
    private fun reach(address: String): String {
        val response = http.newCall(
            Request.Builder().url(address).head()
                .header("User-Agent", "ControlyTV-Windows/${AppUpdater.currentName} https://tv-vendor.example")
                .build(),
        ).execute()
        // Closing the response frees its connection; only the status code is kept.
        return response.use { "HTTP ${it.code}" }
    }

    /** Local folders exist on disk; UNC shares get a 4-second connect to the server's SMB port. */
    private fun folder(path: String): String {
        if (path.startsWith("\\\\")) {
            // For \\nas\movies this gives "nas"; only the host is probed, never the share.
            val host = path.removePrefix("\\\\").substringBefore('\\')
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, 445), 4_000)
            }
            return "the computer answers"
        }
        // The message becomes the check's detail through friendly().
        check(File(path).isDirectory) { "the folder can't be found" }
        return "found"
    }

    /** Short user-facing wording for why a check failed. */
    private fun friendly(e: Throwable): String = when (e) {
        is UnknownHostException -> "can't find that address"
        is SocketTimeoutException -> "no answer"
        is ConnectException -> "refused the connection"
        else -> e.message?.take(80) ?: e.javaClass.simpleName
    }

    /** Runs every check and builds the facts, the check results and the copyable report. */
    fun run(
        input: HealthInput,
        // The real checks stand behind each default.
        web: (String) -> String = ::reach,
        files: (String) -> String = ::folder,
        video: () -> Boolean = { Vlc.found },
        camera: (Camera) -> String = { cam -> HealthAdvice.camera(cam) },
        backup: (BackupState) -> String = { OnlineBackup.health(it) },
    ): JSONObject {
        data class Job(val name: String, val go: () -> String)

        val jobs = buildList {
            add(Job("Internet") { web("https://www.gstatic.com/generate_204") })
            add(Job("Weather service") { web("https://api.met.no/") })
            add(Job("Update server") { web("https://tv-vendor.example/") })
            /**
             * A blank address skips the check rather than failing it.
             */
            if (input.iptvAddress.isNotBlank()) add(Job("IPTV provider") { web(input.iptvAddress) })
            input.folders.forEach { (name, path) -> add(Job("Folder: $name") { files(path) }) }
            input.cameras.forEach { cam -> add(Job("Camera: ${cam.name}") { camera(cam) }) }
            input.backup?.let { state -> add(Job("Online backup") { backup(state) }) }
        }
        // Checks run six at a time; a check not answered within 15 seconds of
        // being waited on counts as timed out.
        val pool = Executors.newFixedThreadPool(6)
        val results = try {
            // The inner runCatching turns a check's exception into a failed Result inside the
            // worker, so get() returns it instead of throwing ExecutionException.
            val futures = jobs.map { job -> pool.submit(Callable { runCatching(job.go) }) }
            // Results follow job order because each future is read by its index. Each get() waits
            // up to 15 seconds from when it starts, so checks that finish while an earlier one is
            // awaited add no extra wait.
            jobs.mapIndexed { i, job ->
                val outcome = runCatching { futures[i].get(15, TimeUnit.SECONDS) }
                    .getOrElse { Result.failure(IllegalStateException("timed out")) }
                JSONObject().put("name", job.name).put("ok", outcome.isSuccess)
                    .put("detail", outcome.fold({ it }, { friendly(it) }))
            }
        } finally {
            // Interrupts checks still running after their wait ran out, and runs even if building
            // the results throws, so no pool threads are left behind.
            pool.shutdownNow()
        }

        fun fact(name: String, value: String, state: String = ""): JSONObject =
            JSONObject().put("name", name).put("value", value).put("state", state)

        val facts = JSONArray()
        facts.put(fact("Controly TV", input.version))
        facts.put(fact("Update", input.update.ifBlank { "Nothing new found so far" }))
        facts.put(fact("PC", "${System.getenv("COMPUTERNAME") ?: "PC"}, ${System.getProperty("os.name")}"))
        val hasVideo = video()
        facts.put(fact(
            "Video (VLC)",
            if (hasVideo) "Found" else "Not found: install the 64-bit VLC so video can play",
            if (hasVideo) "ok" else "bad",
        ))
        // Decimal gigabytes: 4,500,000,000 usable bytes gives 4.5, which is "warn". A data folder
        // that doesn't exist reports 0 bytes and shows as "bad".
        val freeGb = input.dataFolder.usableSpace / 1e9
        facts.put(fact(
            "Storage free", "%.1f GB of %.1f GB".format(freeGb, input.dataFolder.totalSpace / 1e9),
            state = when { freeGb < 1 -> "bad"; freeGb < 5 -> "warn"; else -> "ok" },
        ))
        facts.put(fact(
            "Crashes",
            if (input.crashes.isEmpty()) "None recorded"
            else "${input.crashes.size} recorded. Latest: ${input.crashes.first().summary.take(90)}",
            if (input.crashes.isEmpty()) "ok" else "warn",
        ))
        facts.put(fact("Web remote", input.webRemote.ifBlank { "Off" }))
        facts.put(fact("Profiles", "${input.profiles}${if (input.profiles == 0) " (profiles are off)" else ""}"))

        // Only failures carry advice.
        results.forEach { obj ->
            if (!obj.optBoolean("ok")) obj.put("advice", HealthAdvice.advice(obj.optString("name")))
        }

        // The copyable report uses the safe form of the check results.
        val safe = HealthAdvice.safeReport(results.map {
            Triple(it.optString("name"), it.optBoolean("ok"), it.optString("detail"))
        })

        return JSONObject()
            .put("facts", facts)
            .put("checks", JSONArray(results))
            .put("report", "Controly TV ${input.version} for Windows\n$safe")
    }
}
