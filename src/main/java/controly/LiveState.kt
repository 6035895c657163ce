/*
 * Holds the Live page's selections as Compose state, so any change recomposes whatever reads it.
 */
package controly

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * State of the Live page.
 */
class LiveState {
    var choice by mutableStateOf<HubChoice?>(null)
    /**
     * Keeps one selected category per IptvKind; an empty map means none is chosen yet.
     */
    var category by mutableStateOf<Map<IptvKind, IptvCategory>>(emptyMap())
    var channel by mutableStateOf<IptvChannel?>(null)
    var series by mutableStateOf<IptvItem?>(null)
    var movie by mutableStateOf<IptvItem?>(null)
    var season by mutableStateOf<Int?>(null)
    var search by mutableStateOf("")
    /** Non-null = showing the Favourites view for that section. */
    var favouriteKind by mutableStateOf<IptvKind?>(null)

    /**
     * Resets every selection except category, so each kind's chosen category survives a clear.
     */
    fun clear() {
        choice = null
        channel = null
        series = null
        movie = null
        season = null
        search = ""
        favouriteKind = null
    }
}
