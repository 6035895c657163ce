package controly

// Works out which game system a ROM file belongs to, from its path and its extension.

object ConsoleOf {

    // Extensions many systems use; any system that is not strict accepts them.
    private val shared = setOf("zip", "bin", "7z")

    // Disc images; accepted by systems that are not strict and take discs.
    private val discEndings = setOf("cue", "chd", "iso", "img", "ccd", "m3u")

    // Systems that are not handled: a name that mentions one is understood, but names
    // no system.
    private val notThese = listOf(
        "playstation 4", "ps4", "playstation 5", "ps5",
        "xbox 360", "xbox one", "xbox series", "switch"
    )

    fun accepts(system: GameSystem, extension: String) = when {
        // A system's own and extra extensions pass even when it is strict.
        extension in system.extensions || extension in system.alsoExtensions -> true
        system.strict -> false
        else -> extension in shared || (system.discs && extension in discEndings)
    }

    // Lower-cases a name and turns every run of other characters than a-z and 0-9 into
    // a single space.
    private fun plain(s: String): String =
        s.lowercase().replace(Regex("[^a-z0-9]+"), " ").trim()

    // Whether the name was understood, and the system it names (null for a system that
    // is not handled). Hints are matched as whole words, and the longest one wins.
    private fun byName(name: String): Pair<Boolean, GameSystem?> {
        val clean = plain(name)
        // Padding with spaces matches whole words only: "ps4" matches "old ps4 games" but not
        // "ps40". A name mentioning one of these stops the name search.
        if (notThese.any { " $clean ".contains(" $it ") }) return true to null
        // A whole-name match beats any partial hint.
        gameSystems.firstOrNull { clean in it.folderHints || clean in it.wholeNames }
            ?.let { return true to it }
        val best = gameSystems
            .flatMap { system -> system.folderHints.filter { " $clean ".contains(" $it ") }.map { it to system } }
            .maxByOrNull { it.first.length }
        return (best != null) to best?.second
    }

    // 1. The second folder of the path, when it is a system's folder that takes the file.
    // 2. The first folder name (innermost first) or file name that is understood.
    // 3. The first system that lists the extension as its own.
    fun find(path: String, extension: String): GameSystem? {
        // Both separators are split on; empty pieces from doubled or leading separators are
        // dropped.
        val parts = path.split('/', '\\').filter { it.isNotEmpty() }
        val file = parts.lastOrNull()?.lowercase()
        // neogeo.zip belongs to no system.
        if (file == "neogeo.zip") return null
        val folders = parts.dropLast(1)

        // For "roms/snes/game.sfc" this is "snes".
        val top = folders.getOrNull(1)
        val categoryHere = top?.let { t -> gameSystems.firstOrNull { it.folder.equals(t, true) && accepts(it, extension) } }
        if (categoryHere != null) return categoryHere

        // Innermost folder first, the file name (without extension) last.
        val names = folders.asReversed() + listOfNotNull(parts.lastOrNull()?.substringBeforeLast('.'))
        val named = names.asSequence().map(::byName).firstOrNull { it.first }?.second
        // A named system that refuses the extension falls through to step 3.
        if (named != null && accepts(named, extension)) return named

        // Only own extensions count here, not extra or shared ones.
        return gameSystems.firstOrNull { extension in it.extensions }
    }
}
