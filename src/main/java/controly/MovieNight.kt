package controly

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Movie night: a round lays out a few movie candidates, votes are counted
// per candidate key, and the most-voted candidate wins.
class MovieNight {

    var candidates by mutableStateOf<List<Favourite>>(emptyList())
        private set

    // Candidate key to vote count; reset whenever a new round starts.
    var votes by mutableStateOf<Map<String, Int>>(emptyMap())
        private set

    // Start a fresh round: mix the saved Favourites with up to ten random
    // extras, keep movies only, dedupe by key, shuffle, and draw six
    // candidates. Votes start from zero.
    fun start(saved: List<Favourite>, extra: List<Favourite>) {
        // Saved Favourites come first in the list, so on a duplicate key the saved entry is kept
        // over a random extra.
        val pool = LinkedHashMap<String, Favourite>()
        (saved + extra.shuffled().take(10))
            .filter { it.kind == IptvKind.Movies }
            .forEach { pool.putIfAbsent(it.key, it) }
        // Fewer than six movies yields fewer candidates.
        candidates = pool.values.shuffled().take(6)
        votes = emptyMap()
    }

    // One vote for the given tile key. Unknown keys (not on this
    // round's tiles) are ignored; known ones bump their count by one.
    fun vote(key: String) {
        // A new map is assigned, which is what lets the state observe the change.
        if (candidates.any { it.key == key }) votes = votes + (key to (votes[key] ?: 0) + 1)
    }

    // The most-voted of `from`; ties are broken at random. Null when
    // `from` is empty.
    fun winner(from: List<Favourite> = candidates): Favourite? {
        // With no votes yet, top is 0 and every entry ties, so the pick is fully random.
        val top = from.maxOfOrNull { votes[it.key] ?: 0 } ?: return null
        return from.filter { (votes[it.key] ?: 0) == top }.randomOrNull()
    }
}
