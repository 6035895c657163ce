package controly

/** One of a person's own spelling words, and how often it was spelt right out of how many tries. */
data class LearnWord(val word: String, val correct: Int = 0, val total: Int = 0)
