package controly

import java.io.File

/**
 * What the browser is showing: the folder, a reload counter and the folder's
 * entries, kept in one object so they change together.
 */
private class Listing(
    val folder: File,
    val reload: Int,
    val entries: List<Entry>?,
)
