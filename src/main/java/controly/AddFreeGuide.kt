/*
 * Builds a GuideLink with a random UUID from a suggested guide's link, fetches it on the IO
 * dispatcher, then adds it to the model.
 */
package controly

import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun addFreeGuide(
    offered: SuggestedGuide,
    model: AppModel,
    guideMessageState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    try {
        val made = GuideLink(UUID.randomUUID().toString(), offered.link)
        withContext(Dispatchers.IO) { fetchFreeGuide(model, made) }
        // Skipped if the fetch throws, so a failed download adds nothing.
        addGuide(model, made)
        guideMessageState.value = "Guide added."
    } catch (failure: FreeTvException) {
        guideMessageState.value = failure.message.orEmpty()
    }
    // Reached after success or a caught FreeTvException.
    busyState.value = false
}
