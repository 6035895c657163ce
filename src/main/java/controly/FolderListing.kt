/*
 * Holds a folder's files, which may be null, plus a count defaulting to zero.
 */
package controly

import java.io.File

class FolderListing(val entries: List<File>?, val more: Int = 0)
