package controly

/** A season of the year. */
enum class Season { Winter, Spring, Summer, Autumn }
