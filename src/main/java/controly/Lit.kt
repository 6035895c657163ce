package controly

/**
 * A channel together with its programme, if there is one.
 */
private class Lit(
    val channel: IptvChannel,
    val programme: IptvProgramme?,
)
