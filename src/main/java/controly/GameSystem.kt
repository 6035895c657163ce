package controly

import java.net.URI

/**
 * One console, computer or handheld the game screen can launch through RetroArch.
 *
 * @property id             short lowercase key for this console.
 * @property name           the name shown on screen.
 * @property shortName      a short name for tight spaces.
 * @property folder         the folder the games live in.
 * @property icon           one glyph shown for this console.
 * @property core           the RetroArch core file name for this console.
 * @property extensions     file extensions of game files.
 * @property alsoExtensions further extensions, such as archives, that may hold a game.
 * @property folderHints    folder names that point to this console.
 * @property wholeNames     whole folder or file names, without an extension, that name this console.
 * @property discs          true when games for this console come as disc images.
 * @property strict         whether files are matched strictly for this console.
 * @property note           a note shown with this console, blank when there is none.
 */
class GameSystem(
    val id: String,
    val name: String,
    val shortName: String,
    val folder: String,
    val icon: String,
    val core: String,
    val extensions: Set<String>,
    val alsoExtensions: Set<String>,
    val folderHints: List<String>,
    val wholeNames: List<String> = emptyList(),
    val discs: Boolean = false,
    val strict: Boolean = false,
    val note: String = "",
    /** Other cores this console can also run on. */
    val otherCores: List<String> = emptyList(),
    /** The name of this console's picture in the RetroArch assets. Blank means there's no picture. */
    val library: String = "",
) {
    // Consoles.kt lists the systems under the names of the game-list format it was written from.
    constructor(id: String, emulationStationName: String, longName: String, shortName: String, emoji: String,
        coreFileName: String, extensions: Set<String>, directoryOnlyExtensions: Set<String>,
        aliases: List<String>, exactDirectoryNames: List<String>, thumbnailSystem: String,
        alternateCoreFileNames: List<String> = emptyList(), coreNotes: String = "",
        requiresSystemFile: Boolean = false, veryDemanding: Boolean = false,
    ) : this(id, emulationStationName, longName, shortName, emoji, coreFileName, extensions, directoryOnlyExtensions,
        aliases, exactDirectoryNames, requiresSystemFile, veryDemanding, coreNotes, alternateCoreFileNames, thumbnailSystem)

    /** Readable core name, without the "_libretro.dll" suffix; PlayStation gets its own hint. */
    val coreHelp: String
        get() = when (id) {
            "psx" -> "a Sony PlayStation one. PCSX ReARMed works without a BIOS file; the others need one"
            else -> core.removeSuffix("_libretro.dll")
        }

    /** Address of this console's picture, or blank when [library] is blank. */
    val picture: String
        get() = if (library.isEmpty()) "" else URI(
            "https",
            "raw.githubusercontent.com",
            "/libretro/retroarch-assets/master/xmb/systematic/png/$library.png",
            null,
        ).toASCIIString()
}
