package controly

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Waits a moment (longer after a wrong answer), clears the pick, then
 * moves to the next round; after the last round it ends.
 */
internal suspend fun advanceQuiz(
    right: Boolean,
    rounds: Int,
    picked: MutableState<Int?>,
    number: MutableState<Int>,
    finished: MutableState<Boolean>,
) {
    // A wrong answer pauses 2.4 s instead of 1.1 s.
    delay(if (right) 1100L else 2400L)
    picked.value = null
    // number is zero-based: with 5 rounds, finishing round 4 ends the quiz.
    if (number.value + 1 >= rounds) finished.value = true
    else number.value = number.value + 1
}
