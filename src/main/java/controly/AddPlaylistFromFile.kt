/*
 * Imports a local playlist file on the IO dispatcher: files over 8,000,000 bytes are refused
 * before any text is read. The playlist is then registered with the model, and its channel count
 * is reported both in the model notice and in the message state.
 */
package controly

import androidx.compose.runtime.MutableState
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads a playlist file, keeps it, and says what came of it. */
internal suspend fun addPlaylistFromFile(
    model: AppModel,
    file: File,
    name: MutableState<String>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    val countNow =
        try {
            val (fresh, count) =
                withContext(Dispatchers.IO) {
                    // Files over this size are not taken as playlists.
                    if (file.length() > 8_000_000L) {
                        throw FreeTvException("That file is too big to be a playlist.")
                    }
                    // A blank name field falls back to the file name without its extension, so
                    // "news.m3u" becomes "news".
                    model.store.freeTvFiles.keep(name.value.ifBlank { file.nameWithoutExtension }, file.readText())
                }
            addPlaylist(model, fresh)
            model.notice = "Added ${fresh.name}: $count channels."
            name.value = ""
            "Added ${fresh.name}: $count channels."
        } catch (e: FreeTvException) {
            // Size and read failures both end up as message text, and the name field is cleared
            // only on success.
            e.message.orEmpty()
        } catch (e: IOException) {
            "That file couldn't be read."
        }
    message.value = countNow
    busy.value = false
}
