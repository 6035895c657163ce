package controly

import java.io.File

/**
 * Whether files can be written in [folder], found by making it if needed and writing and removing
 * a small file there; asking the file system alone misses network folders and locked ones.
 */
fun canSaveIn(folder: File): Boolean = runCatching {
    folder.mkdirs()
    val probe = File.createTempFile("controly-", ".tmp", folder)
    probe.delete()
    true
}.getOrDefault(false)
