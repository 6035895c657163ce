package controly

import java.io.File

// The folders the emulator components are kept in, under
// %LOCALAPPDATA%/Controly TV/Components.

object Components {
    // "Controly TV/Components" under the given folder, or null when there is none.
    fun root(local: String? = System.getenv("LOCALAPPDATA")): File? =
        local?.takeIf { it.isNotBlank() }?.let { File(it, "Controly TV/Components") }

    // The VLC folders in there, newest name first.
    fun vlcFolders(root: File? = root()): List<String> = root
        ?.listFiles { file -> file.isDirectory && file.name.startsWith("vlc", ignoreCase = true) }
        ?.sortedByDescending { it.name.lowercase() }
        ?.map { it.path }
        .orEmpty()

    // The RetroArch folder itself first, then the folders under it by name.
    fun retroArchFolders(root: File? = root()): List<File> {
        // Without a root there is nothing to list, not even RetroArch.
        if (root == null) return emptyList()
        val retroarch = File(root, "RetroArch")
        val pieces = retroarch.listFiles { f -> f.isDirectory }
            ?.sortedBy { it.name.lowercase() }.orEmpty()
        // RetroArch comes first even when missing; listFiles then gives null and only it is
        // returned.
        return listOf(retroarch) + pieces
    }
}
