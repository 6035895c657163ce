package controly

/**
 * Plays a free channel, with the others in [channels] to step through. Each becomes an
 * IptvChannel carrying its own stream, agent and referrer, keyed by the channel key.
 */
fun watchFree(model: AppModel, channels: List<FreeChannel>, channel: FreeChannel) {
    if (channels.isEmpty()) return
    val list = channels.mapIndexed { i, c -> IptvChannel(c.key, i + 1, c.name, c.logo, c.url, c.agent, c.referrer) }
    model.watchChannel(list, IptvChannel(channel.key, 0, channel.name))
}
