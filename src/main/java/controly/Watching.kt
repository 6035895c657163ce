package controly

/**
 * What is being played: a channel from a list, or a single video. On a [Channel],
 * [Channel.step] moves through [Channel.list], wrapping around at either end.
 */
sealed interface Watching {
    val title: String

    data class Channel(val list: List<IptvChannel>, val index: Int) : Watching {
        val channel: IptvChannel get() = list[index]
        override val title get() = channel.name
        /**
         * Adding list.size keeps the sum non-negative for steps down to -list.size: index 0, by
         * -1, size 5 gives 4. An empty list throws.
         */
        fun step(by: Int) = copy(index = (index + by + list.size) % list.size)
    }

    data class Video(
        override val title: String,
        val url: String,
        val key: String,
        val series: String = "",
        val poster: String = "",
        /** Supplies the video that follows this one, if any. */
        val next: (() -> Video?)? = null,
        val audio: Boolean = false,
    ) : Watching
}
