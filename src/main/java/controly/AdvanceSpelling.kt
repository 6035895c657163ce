package controly

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** After a pause, moves to the next word with fresh state, or finishes after the last one. */
internal suspend fun advanceSpelling(
    words: List<String>, index: MutableState<Int>,
    finished: MutableState<Boolean>, mistakes: MutableState<Int>,
    looking: MutableState<Boolean>, done: MutableState<Boolean>,
) {
    delay(1800L)
    // index is zero-based; after the last word it stays unchanged and finishes.
    if (index.value + 1 >= words.size) finished.value = true
    else {
        index.value = index.value + 1
        // Mistakes, looking and done are reset so the next word starts fresh.
        mistakes.value = 0
        looking.value = true
        done.value = false
    }
}
