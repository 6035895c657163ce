/*
 * Runs an add-camera request through the camera web page. On success it saves any setup the page
 * returned, closes the popup and posts the page's message as a notice; on failure it shows an
 * error in messageState.
 */
package controly

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// The page runs on the IO dispatcher and hands any new setup back through the save callback.
internal suspend fun addCameraCoroutine(
    model: AppModel,
    request: JSONObject,
    busyState: MutableState<Boolean>,
    messageState: MutableState<String>,
) {
    var saved: CameraSetup? = null
    // Read before the IO switch, so the page gets this value.
    val cameras = model.store.cameras
    val outcome = withContext(Dispatchers.IO) {
        runCatching {
            CameraWebPage.handle(request, { cameras }, { saved = it }, { myCameraAddresses() }).optString("message")
        }
    }
    // Cleared on both outcomes, before either branch runs.
    busyState.value = false
    outcome.onSuccess { message ->
        saved?.let { model.store.saveCameras(it) }
        model.closePopup()
        model.notice = message
    }
    outcome.onFailure { error ->
        messageState.value = (error as? CameraException)?.message ?: "Couldn't connect to the camera."
    }
}
