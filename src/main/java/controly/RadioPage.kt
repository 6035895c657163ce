/*
 * Holds Compose-observable state for a radio screen; each write recomposes whatever reads that
 * property.
 */
package controly

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class RadioPage {
    var choice by mutableStateOf<String?>(null)

    var query by mutableStateOf("")

    /**
     * Null stays distinct from an empty list.
     */
    var stations by mutableStateOf<List<RadioStation>?>(null)

    var loadedFor by mutableStateOf("")
}
