package controly

/**
 * The channel the Free TV page points at, with what it airs now; the programme is null when none
 * was given.
 */
internal class FreeLit(val channel: FreeChannel, val programme: IptvProgramme?)
