package controly

/** A sum shown big, its [answer] picked from four numbers near it, none below nought. */
internal fun numberQuestion(big: String, answer: Int, say: String): Question {
    val others = ((answer - 5)..(answer + 5)).filter { it >= 0 && it != answer }.shuffled().take(3)
    val options = (others + answer).shuffled()
    return Question(
        prompt = "What is the answer?", picture = "", big = "$big = ?",
        options = options.map { it.toString() }, answer = options.indexOf(answer), say = say,
    )
}
