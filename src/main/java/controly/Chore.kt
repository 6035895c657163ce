package controly

import java.time.LocalDate

/**
 * A chore, with the date it was last done.
 */
data class Chore(val id: String, val text: String, val doneOn: String = "") {
    /** Whether it was done today. */
    val doneToday get() = doneOn == LocalDate.now().toString()
}
