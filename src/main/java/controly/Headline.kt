package controly

/** A headline with a title. */
data class Headline(val title: String)
