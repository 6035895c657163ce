package controly

/** Points at a channel (with what it airs now), as a plain action a tile can keep. */
internal class PointAction(
    private val point: (FreeChannel, IptvProgramme?) -> Unit,
    private val channel: FreeChannel,
    private val airing: IptvProgramme?,
) : () -> Unit {
    override fun invoke() = point(channel, airing)
}
