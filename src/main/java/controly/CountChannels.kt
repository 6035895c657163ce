/*
 * Downloads the playlist at an address and returns how many entries M3u.parse yields.
 */
package controly

internal suspend fun countChannels(address: String): Int = M3u.parse(FreeTvFiles.fetch(address)).size
