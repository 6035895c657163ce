package controly

import java.util.UUID

/**
 * Sets the chores of [profileId] to [texts]. A chore that stays keeps its day done; blank ones
 * are dropped, and at most 20 are kept.
 */
fun setChoreTexts(store: Store, profileId: String, texts: List<String>) {
    val all = ChoreStore.parse(store.choresJson)
    val old = all[profileId].orEmpty()
    val chores = texts.map { it.trim().take(80) }.filter { it.isNotEmpty() }.distinct().take(20).map { text ->
        old.firstOrNull { it.text == text } ?: Chore(UUID.randomUUID().toString(), text)
    }
    store.choresJson = ChoreStore.toJson(all + (profileId to chores))
}
