package controly

import java.io.File

/** Finds RetroArch, the games it can play, and starts it with them. */
object RetroArch {
    /** The system a ROM belongs to, judged from its path and extension. */
    fun systemOf(path: String, extension: String): GameSystem? = ConsoleOf.find(path, extension)

    /** A nicer name from a file name: drop the "(USA)" and "[!]" tags, turn underscores
     *  into spaces, and keep the file name if nothing is left. */
    private fun clean(file: String): String = file
        .replace(Regex("""\s*[(\[].*?[)\]]"""), "")
        .replace('_', ' ')
        .trim()
        .ifEmpty { file }

    /** Disc file names that say nothing about the game, such as "disc 1", "track 02" or "PS3_DISC". */
    private val namelessDisc = Regex("""(ps3_disc|disc|disk|game|image|track)[ _-]*\d*""", RegexOption.IGNORE_CASE)

    /** The ROM for [file] found under [folder], or null when no known system plays it. */
    fun romFor(file: File, folder: File): Rom? {
        // Cutting only the folder's parent keeps the folder's own name in the path given to
        // systemOf, so "games/snes/x.sfc" scanned from "games/snes" is judged by "/snes/x.sfc". A
        // folder with no parent keeps the whole path.
        val inside = file.path.removePrefix(folder.parentFile?.path ?: "")
        val system = systemOf(inside, file.extension.lowercase()) ?: return null
        // A disc with a generic name takes the name of the folder it sits in.
        val game = if (system.discs && file.parentFile != null && file.parentFile != folder && namelessDisc.matches(file.nameWithoutExtension))
            file.parentFile.name
        else file.nameWithoutExtension
        // The display title is cleaned, while the last argument keeps the name uncleaned.
        return Rom(clean(game), system.id, file.absolutePath, game)
    }

    /** The disc files of one folder which are not games in their own right: the tracks of
     *  a cue, gdi or ccd, and the discs an m3u playlist names. */
    private fun partsOf(files: List<File>): Set<File> {
        val extensions = files.map { it.extension.lowercase() }.toSet()
        val parts = HashSet<File>()
        if (extensions.any { it == "cue" || it == "gdi" })
            parts += files.filter { it.extension.lowercase() in setOf("bin", "img") }
        if ("ccd" in extensions)
            parts += files.filter { it.extension.lowercase() == "img" }
        // A playlist names the discs of a multi-disc game.
        files.filter { it.extension.equals("m3u", true) && it.length() < 20_000 }.forEach { list ->
            val named = runCatching { list.readLines() }.getOrDefault(emptyList())
                .map { it.trim().substringAfterLast('/').substringAfterLast('\\').lowercase() }.toSet()
            parts += files.filter { it.name.lowercase() in named }
        }
        return parts
    }

    /** Searches a folder, up to five levels deep, for games RetroArch can play, sorted by title. */
    fun scan(folder: String): List<Rom> {
        if (folder.isBlank()) return emptyList()
        val root = File(folder)
        // The walk is lazy, so it stops after 100,000 files. Depth 5 means five levels below the
        // root.
        val files = root.walkTopDown().maxDepth(5).filter { it.isFile }.take(100_000).toList()
        return files
            .groupBy { it.parentFile }
            .flatMap { (_, inFolder) ->
                val games = inFolder.mapNotNull { file -> romFor(file, root)?.let { file to it } }
                // Assumes every id that romFor gives is in gameSystems, since first throws
                // otherwise.
                val discs = games.filter { (_, game) -> gameSystems.first { it.id == game.systemId }.discs }
                // Only disc-system files of the same folder are checked, so a cue only hides bin
                // or img files beside it.
                val parts = partsOf(discs.map { it.first })
                // The cue, gdi, ccd or m3u itself stays as the game, while its parts are dropped.
                games.filter { it.first !in parts }.map { it.second }
            }
            .sortedBy { it.title.lowercase() }
    }

    // Where retroarch.exe may be: the folders Components knows of, then the usual install places.
    private val usualPlaces get() =
        Components.retroArchFolders().map { File(it, "retroarch.exe") } +
        listOf(
            (System.getenv("APPDATA") ?: "") + "/RetroArch",
            "C:/RetroArch-Win64",
            "C:/RetroArch",
            System.getProperty("user.home") + "/RetroArch",
            (System.getenv("ProgramFiles") ?: "") + "/RetroArch",
            (System.getenv("ProgramFiles(x86)") ?: "") + "/Steam/steamapps/common/RetroArch",
        ).map { File(it, "retroarch.exe") }

    /** Finds RetroArch: the address which was chosen if there is one, or the usual places. */
    fun find(chosen: String): File? = (listOfNotNull(chosen.takeIf { it.isNotBlank() }?.let(::File)) + usualPlaces).firstOrNull {
        // A chosen path that isn't an existing retroarch.exe falls through to the usual places.
        it.isFile && it.name.equals("retroarch.exe", true)
    }

    /** The command line to play [rom], or why it can't be played. */
    fun command(exe: File, rom: Rom, fullScreen: Boolean = true, settings: File? = null): Pair<List<String>?, String?> {
        val system = gameSystems.firstOrNull { it.id == rom.systemId } ?: return null to "Unknown console."
        if (!File(rom.path).isFile) return null to "That game's file isn't there any more."
        if (system.discs && File(rom.path).extension.lowercase() in setOf("zip", "7z"))
            return null to "${system.name} games can't be played while zipped. Unzip it into its own folder, then choose Look for games again."
        // The main core is tried first, then the others, in the cores folder beside retroarch.exe.
        val core = (listOf(system.core) + system.otherCores).map { File(exe.parentFile, "cores/$it") }.firstOrNull { it.isFile }
            ?: return null to "RetroArch needs a ${system.name} core. In RetroArch choose Load Core, then Download a Core, and pick ${system.coreHelp}."
        val args = listOfNotNull(
            exe.absolutePath,
            if (fullScreen) "-f" else null,
            settings?.let { "--appendconfig=${it.absolutePath}" },
            "-L", core.absolutePath, rom.path,
        )
        return args to null
    }

    /** Starts RetroArch with [rom]. Returns why it couldn't, or null. */
    fun launch(chosen: String, rom: Rom, fullScreen: Boolean = true, settings: File? = null, started: (Process) -> Unit = {}): String? {
        val exe = find(chosen) ?: return "RetroArch isn't installed, or Controly TV can't find it."
        val (args, problem) = command(exe, rom, fullScreen, settings)
        if (args == null) return problem
        return start(exe, args, started)
    }

    /** Opens the RetroArch menu itself — for its settings, rather than for a game. */
    fun open(chosen: String, started: (Process) -> Unit = {}): String? {
        val exe = find(chosen) ?: return "RetroArch isn't installed, or Controly TV can't find it."
        return start(exe, listOf(exe.absolutePath), started)
    }

    /** The pids of running processes started from the RetroArch that [find] picks. */
    fun running(chosen: String): Set<Long> {
        val exe = find(chosen) ?: return emptySet()
        // Canonical paths, compared without case, let different spellings of the same exe match.
        // Processes whose command can't be read are left out.
        val here = runCatching { exe.canonicalPath }.getOrNull() ?: return emptySet()
        return ProcessHandle.allProcesses()
            .filter { it.info().command().map { c -> runCatching { File(c).canonicalPath }.getOrNull().equals(here, true) }.orElse(false) }
            .map { it.pid() }.toList().toSet()
    }

    /**
     * Any throwable, including one from [started], is returned as the message. Null means it
     * started.
     */
    private fun start(exe: File, args: List<String>, started: (Process) -> Unit): String? = try {
        // Discarding both streams keeps unread output pipes from filling and stalling RetroArch.
        val process = ProcessBuilder(args).directory(exe.parentFile)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        started(process)
        null
    } catch (e: Throwable) { "Couldn't start RetroArch: ${e.message}" }
}
