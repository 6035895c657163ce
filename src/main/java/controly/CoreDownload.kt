/*
 * Works out which emulator cores and support packs a RetroArch install lacks, then downloads each
 * as a zip and unpacks it into the cores folder or the system folder. The caller passes the
 * RetroArch executable, and every path is resolved from its parent folder. The run method ties
 * this together: it lists the missing items, fetches them one by one, and counts failures instead
 * of stopping. A volatile running flag, set under a lock, keeps two runs from overlapping.
 */
package controly

import java.io.File
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads the emulator cores and support files that Windows RetroArch is
 * missing, from the libretro buildbot.
 */
object CoreDownload {

    /**
     * Each core's file name plus ".zip" is appended to this base, so it must end with a slash.
     */
    const val CORES = "https://buildbot.libretro.com/nightly/windows/x86_64/latest/"
    const val ASSETS = "https://buildbot.libretro.com/assets/system/"

    // Support files, each with a file whose presence shows the pack is installed.
    val packs: List<SupportPack> = listOf(
        SupportPack("Dolphin.zip", "dolphin-emu/Sys/codehandler.bin"),
        SupportPack("PPSSPP.zip", "PPSSPP/ppge_atlas.zim"),
    )

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Set only inside the synchronized block in run and cleared in run's finally block, so it is
     * false again even after an early return or an exception.
     */
    @Volatile
    var running = false
        private set

    /** The main cores of the consoles that have none of their cores installed. */
    fun missingCores(retroArch: File): List<String> {
        // A console counts as missing only when its main core and all its other cores are absent,
        // and then only its main core is listed.
        return gameSystems
            .filter { (listOf(it.core) + it.otherCores).none { core -> File(retroArch.parentFile, "cores/$core").isFile } }
            .map { it.core }
            .distinct()
    }

    fun missingPacks(retroArch: File): List<SupportPack> {
        return packs.filterNot { File(systemFolder(retroArch), it.shows).isFile }
    }

    fun systemFolder(retroArch: File): File {
        val home = retroArch.parentFile
        // A missing or unreadable config makes this null, which falls back to the default system
        // folder.
        val configured = runCatching {
            val config = File(home, "retroarch.cfg")
            config.useLines { lines ->
                lines.firstOrNull { it.startsWith("system_directory") }
                    ?.substringAfter('=')?.trim()?.trim('"')
            }
        }.getOrNull()
        // For example, system_directory = ":\system" yields the folder "system" beside the
        // executable.
        if (configured.isNullOrBlank() || configured == "default") return File(home, "system")
        // A path written as :\system is relative to RetroArch's own folder.
        return if (configured.startsWith(":")) File(home, configured.drop(1).trimStart('\\', '/'))
        else File(configured)
    }

    fun unpack(zip: File, into: File) {
        // The root is canonical so that the prefix test below compares it with canonical entry
        // paths.
        val root = into.canonicalFile
        ZipFile(zip).use { file ->
            for (entry in file.entries()) {
                // An entry such as "../x" resolves outside the root and fails the check, which
                // aborts the whole unpack.
                val out = File(root, entry.name).canonicalFile
                // A download's names are not ours to trust.
                check(out.path.startsWith(root.path + File.separator)) {
                    "The download holds a file with an unsafe name."
                }
                if (entry.isDirectory) out.mkdirs()
                else {
                    // Parents are created here because a zip need not hold directory entries
                    // before its files.
                    out.parentFile.mkdirs()
                    file.getInputStream(entry).use { input -> out.outputStream().use { input.copyTo(it) } }
                }
            }
        }
    }

    private fun fetch(url: String, into: File) {
        // The temp file is removed in the finally block whether the download or the unpack fails.
        val temp = File.createTempFile("controly", ".zip")
        try {
            http.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) error("The server answered ${response.code}")
                response.body!!.byteStream().use { input -> temp.outputStream().use { input.copyTo(it) } }
            }
            into.mkdirs()
            unpack(temp, into)
        } finally {
            temp.delete()
        }
    }

    /**
     * Downloads whatever is missing, reporting progress, and answers with a
     * line a player can read.
     */
    fun run(retroArch: File, progress: (String) -> Unit,
            cores: String = CORES, assets: String = ASSETS): String {
        // Checking and setting the flag under one lock stops two callers from both starting.
        synchronized(this) {
            if (running) return "The download is already going."
            running = true
        }
        try {
            // Each item holds a display name, a URL and a target folder; a core "foo_libretro.dll"
            // becomes the name "foo" and the URL cores + "foo_libretro.dll.zip".
            val items = missingCores(retroArch).map { core ->
                Triple(core.removeSuffix("_libretro.dll"), cores + core + ".zip",
                    File(retroArch.parentFile, "cores"))
            } + missingPacks(retroArch).map { pack ->
                Triple("${pack.zip.removeSuffix(".zip")} support files",
                    assets + pack.zip, systemFolder(retroArch))
            }
            if (items.isEmpty()) return "Nothing is missing: RetroArch has a core for every console."
            var failed = 0
            items.forEachIndexed { index, (name, url, into) ->
                progress("Downloading ${index + 1} of ${items.size}: $name")
                // A failed item is counted and the loop goes on to the next one.
                if (runCatching { fetch(url, into) }.isFailure) failed++
            }
            // With 3 items and 1 failure this reads "2 downloaded and 1 couldn't be."
            return if (failed == 0) "Done: ${items.size} downloads added to RetroArch."
            else "${items.size - failed} downloaded and $failed couldn't be. " +
                "Check the internet connection, close any game, and try again."
        } finally {
            running = false
        }
    }
}
