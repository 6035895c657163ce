package controly

/** "Now 20:00 Title  ·  Next 20:30 Title", or what little of it the guide knows. */
fun programmeLine(now: IptvProgramme?, next: IptvProgramme?): String =
    listOfNotNull(
        now?.let { "Now " + clock(it.start) + "  " + it.title },
        next?.let { "Next " + clock(it.start) + "  " + it.title },
    ).joinToString("   ·   ")
