/*
 * Immutable value record for one resumable item, holding its playback position and duration.
 */
package controly

data class ContinueItem(
    val key: String,
    val title: String,
    val url: String,
    val series: String,
    val poster: String,
    val positionMs: Long,
    val durationMs: Long,
    val time: Long
)
