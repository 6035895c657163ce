package controly

/** A Telling the time round: a clock at the hour, quarter past, half past or quarter to, read from four. */
internal fun clockQuestion(): Question {
    fun name(hour: Int, minute: Int): String {
        val next = hour % 12 + 1
        return when (minute) {
            0 -> "$hour o'clock"
            15 -> "Quarter past $hour"
            30 -> "Half past $hour"
            else -> "Quarter to $next"
        }
    }
    val times = (1..12).flatMap { h -> listOf(0, 15, 30, 45).map { h to it } }
    val right = times.random()
    // The wrong answers are near it: the same hour at other minutes, or the same minutes at another hour.
    val near = times.filter { it != right && (it.first == right.first || it.second == right.second) }.shuffled().take(3)
    val four = (near + right).shuffled()
    return Question(
        prompt = "What time is it?", picture = "", big = "",
        options = four.map { name(it.first, it.second) }, answer = four.indexOf(right),
        say = "What time does the clock say?", clock = right,
    )
}
