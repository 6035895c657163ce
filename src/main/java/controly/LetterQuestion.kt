package controly

/** A Find the letter round: a capital letter is named and picked from four. */
internal fun letterQuestion(): Question {
    val four = ('A'..'Z').shuffled().take(4)
    val right = four.random()
    return Question(
        prompt = "Find the letter $right", picture = "", big = "",
        options = four.map { it.toString() }, answer = four.indexOf(right),
        say = "Find the letter $right",
    )
}
