package controly

/**
 * A scheduled programme on a channel. [recordingKey] identifies it by channel
 * and start time.
 */
data class Scheduled(
    val id: String,
    val channelId: String,
    val channelName: String,
    val title: String,
    val start: Long,
    val end: Long,
    val series: String = "",
) {
    /**
     * Ignores id: channel "c1" starting at 1000 gives "Programme:c1:1000".
     */
    val recordingKey: String get() = "Programme:$channelId:$start"
}
