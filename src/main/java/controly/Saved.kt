package controly

import java.io.File

/** A file on disk with its size and modification time. */
internal class Saved(
    val file: File,
    val size: Long,
    val modified: Long,
)
