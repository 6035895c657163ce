package controly

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

/** State of the Files page: the trail of folders opened so far. */
class FilesPage {
    /**
     * Held in Compose state, so assigning a new list redraws whatever reads it.
     */
    var trail by mutableStateOf(emptyList<File>())
    /** Bumped to re-read the folder. */
    var reload by mutableStateOf(0)
}
