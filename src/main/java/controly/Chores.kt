package controly

import java.time.LocalDate

/** Each person's chores as the family page shows them, kept through [ChoreStore]. */
object Chores {
    /** The chores of [profileId], in the order they were given. */
    fun of(store: Store, profileId: String): List<Chore> = ChoreStore.parse(store.choresJson)[profileId].orEmpty()

    /** What is still to do first, then what is done; otherwise as given. */
    fun ordered(list: List<Chore>): List<Chore> = list.sortedBy { done(it) }

    fun done(chore: Chore): Boolean = chore.doneToday

    /** Every chore is a daily one, so each is on today's list. */
    @Suppress("UNUSED_PARAMETER")
    fun onToday(chore: Chore): Boolean = true

    /** Marks [choreId] of [profileId] done today, or not done. */
    fun setDone(store: Store, profileId: String, choreId: String, done: Boolean) {
        val all = ChoreStore.parse(store.choresJson)
        val list = all[profileId].orEmpty().map { if (it.id == choreId) it.copy(doneOn = if (done) LocalDate.now().toString() else "") else it }
        store.choresJson = ChoreStore.toJson(all + (profileId to list))
    }
}
