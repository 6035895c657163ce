package controly

/**
 * Private to this file. The programme is null when none was given.
 */
private class FreeLit(val channel: FreeChannel, val programme: IptvProgramme?)
