/*
 * Pairs the list of roms with a flag for whether the folder is missing.
 */
package controly

internal class Found(val roms: List<Rom>, val folderMissing: Boolean)
