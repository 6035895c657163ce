/*
 * Holds one finished round's date, game, score and round count.
 */
package controly

/** One finished round. */
class LearnResult(val date: String, val game: String, val score: Int, val rounds: Int) {
    /**
     * Recomputed on each read: 9 of 10 gives three stars.
     */
    val stars get() = starsFor(score, rounds)
}
