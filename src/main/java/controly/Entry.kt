/*
 * Pairs a file with a FileKind; equality and hashing compare both.
 */
package controly

import java.io.File

data class Entry(val file: File, val kind: FileKind)
