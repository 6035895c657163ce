/*
 * Fetches the guide at the address on the IO dispatcher under a fresh random id, registers it with
 * the model, then writes the result text and clears busy; only FreeTvException is turned into a
 * message.
 */
package controly

import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetches a guide and saves it, then says what came of it. */
internal suspend fun addGuideLink(
    address: String,
    model: AppModel,
    guideLink: MutableState<String>,
    guideMessage: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    val message =
        try {
            val fresh = GuideLink(UUID.randomUUID().toString(), address)
            // If this throws FreeTvException, addGuide is skipped and the typed link stays in the
            // field for another try.
            withContext(Dispatchers.IO) { model.store.freeGuides.fetch(fresh, true) }
            addGuide(model, fresh)
            guideLink.value = ""
            "Guide added."
        } catch (e: FreeTvException) {
            e.message.orEmpty()
        }
    guideMessage.value = message
    busy.value = false
}
