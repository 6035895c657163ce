package controly

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * What the Free TV page keeps while the process lives: the chosen source, group
 * and query, the loaded channels and guide listings, and the page's view flags.
 */
class FreeTvPageState {
    var source by mutableStateOf("")
    var group by mutableStateOf("")
    var query by mutableStateOf("")
    var reload by mutableStateOf(0)
    var problem by mutableStateOf<String?>(null)
    /** Each source's channels, once loaded. */
    val loaded: SnapshotStateMap<String, List<FreeChannel>> = mutableStateMapOf()
    /** The guide, per source. */
    val listings: SnapshotStateMap<String, List<IptvProgramme>> = mutableStateMapOf()
    var asPictures by mutableStateOf(false)
    var searching by mutableStateOf(false)
    /** The most recent words of the guide. */
    var guideSaid by mutableStateOf("")

    /** What is on at [atSeconds] (epoch), on the loaded guide. Null when off-air / not loaded. */
    fun onNow(key: String, atSeconds: Long): IptvProgramme? = listings[key]?.firstOrNull {
        // Half-open range: when one show ends at 100 and the next starts at 100, only the later
        // one matches at 100.
        atSeconds >= it.start && atSeconds < it.end
    }

    /** The first listing that starts after [atSeconds]. */
    fun nextOn(key: String, atSeconds: Long): IptvProgramme? = listings[key]?.firstOrNull {
        // Returns the first match in list order, which is the soonest only when the list is sorted
        // by start.
        it.start > atSeconds
    }

    /** Forget everything read so far, so the next visit reads again. */
    fun forgetLoaded() {
        loaded.clear()
        listings.clear()
        guideSaid = ""
        problem = null
        // The counter changes even when the maps were already empty, so observers always see a new
        // value.
        reload++
    }
}
