/*
 * Holds an item's id, name and optional poster; the extension defaults to mp4.
 */
package controly

data class IptvItem(
    val id: String,
    val name: String,
    val extension: String = "mp4",
    val poster: String = "",
)
