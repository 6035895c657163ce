package controly

// Short words with a picture, for finishing the word.
private val pictureWords = listOf(
    "cat" to "🐱", "dog" to "🐶", "sun" to "☀️", "bus" to "🚌", "fish" to "🐟", "frog" to "🐸",
    "duck" to "🦆", "tree" to "🌳", "star" to "⭐", "cake" to "🍰", "ball" to "⚽", "bee" to "🐝",
    "pig" to "🐷", "cow" to "🐮", "hat" to "🎩", "moon" to "🌙", "boat" to "⛵", "apple" to "🍎",
)

/** A Missing letter round: one letter of a pictured word is blank and picked from four. */
internal fun missingLetterQuestion(): Question {
    val (word, picture) = pictureWords.random()
    val at = word.indices.random()
    val right = word[at]
    val options = (listOf(right) + ('a'..'z').filter { it != right }.shuffled().take(3)).shuffled()
    return Question(
        prompt = "Which letter is missing?", picture = picture,
        big = word.replaceRange(at, at + 1, "_"),
        options = options.map { it.toString() }, answer = options.indexOf(right),
        say = "Which letter is missing from $word?",
    )
}
