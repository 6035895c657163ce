package controly

/** Plays one free channel, with the channels shown beside it to step through. */
internal class ModelAction(
    private val model: AppModel,
    private val shown: List<FreeChannel>,
    private val channel: FreeChannel,
) : () -> Unit {
    override fun invoke() = watchFree(model, shown, channel)
}
