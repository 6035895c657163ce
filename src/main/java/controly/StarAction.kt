package controly

/** Stars or unstars one channel, as a plain action a tile can keep. */
internal class StarAction(
    private val star: (FreeChannel) -> Unit,
    private val channel: FreeChannel,
) : () -> Unit {
    override fun invoke() = star(channel)
}
