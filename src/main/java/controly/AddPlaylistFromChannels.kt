/*
 * Checks a playlist address by counting its channels, then saves it as an OwnPlaylist and shows
 * the outcome in both the model's notice and the form's message.
 */
package controly

import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun addPlaylistFromChannels(
    address: String,
    model: AppModel,
    nameState: MutableState<String>,
    linkState: MutableState<String>,
    messageState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    try {
        // Counts the playlist's channels off the main thread.
        val count = withContext(Dispatchers.IO) { countChannels(address) }
        // Raising a FreeTvException sends an empty playlist to the catch below, so nothing is
        // added.
        if (count == 0) throw FreeTvException("There were no channels in that playlist.")

        val made = OwnPlaylist(
            UUID.randomUUID().toString(),
            nameState.value.trim().ifEmpty { "My playlist" },
            address,
        )
        addPlaylist(model, made)
        model.notice = "Added ${made.name}: $count channels."

        // Clear the form once the playlist is added.
        linkState.value = ""
        nameState.value = ""
        messageState.value = "Added ${made.name}: $count channels."
    } catch (failure: FreeTvException) {
        model.notice = failure.message
        messageState.value = failure.message.orEmpty()
    }
    // Reached after success or a caught FreeTvException.
    busyState.value = false
}
