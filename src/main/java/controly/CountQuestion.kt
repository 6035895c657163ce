package controly

// Things to count; one kind a round.
private val things = listOf("🍎", "🍌", "⭐", "🐟", "🚗", "🎈", "🐤", "🌸", "⚽", "🍪")

/** A Count with me round: count from 1 to 10 of one thing and pick the number. */
internal fun countQuestion(): Question {
    val count = (1..10).random()
    // Three other numbers in 1..10, close to the count where possible.
    val others = ((count - 3)..(count + 3)).filter { it in 1..10 && it != count }.shuffled().take(3)
    val options = (others + count).shuffled()
    val thing = things.random()
    return Question(
        prompt = "How many can you count?", picture = thing.repeat(count), big = "",
        options = options.map { it.toString() }, answer = options.indexOf(count),
        say = "How many can you count?",
    )
}
