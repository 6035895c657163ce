package controly

import java.io.File

/**
 * What a folder holds, folders first and then by name, hidden files left out. Null when the
 * folder can't be read (missing, or a share Windows isn't signed in to).
 */
fun listFolder(folder: File): List<File>? =
    folder.listFiles()
        ?.filter { !it.isHidden }
        ?.sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase() }))
