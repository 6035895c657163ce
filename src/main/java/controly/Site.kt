package controly

/** A page address together with the title shown for it. */
data class Site(val title: String, val url: String)
