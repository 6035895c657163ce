@file:JvmName("LearnDataKt")

package controly

/** Stars for a round: nine in ten is three. */
fun starsFor(score: Int, rounds: Int): Int = when {
    rounds <= 0 -> 0
    // Cross-multiplying avoids division: 9 of 10 gives 90 >= 90, three stars.
    score * 10 >= rounds * 9 -> 3
    score * 10 >= rounds * 6 -> 2
    score >= 1 -> 1
    else -> 0
}
