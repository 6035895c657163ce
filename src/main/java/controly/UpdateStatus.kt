package controly

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Where the update check and install stand, for Settings › Updates and the web remote. */
class UpdateStatus {
    var busy by mutableStateOf(false)
    var message by mutableStateOf("")
    var available by mutableStateOf<UpdateInfo?>(null)
    var checkedAt by mutableStateOf(0L)
}
