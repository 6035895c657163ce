package controly

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.window.FrameWindowScope

/** The doorbell window's body: the alert, with the door camera live beside it. */
@Composable
fun FrameWindowScope.Doorbell(alert: DoorbellAlert, model: AppModel, preview: Player?) {
        val door = model.store.cameras.doorCamera
        val seconds = model.store.prefs.popupSeconds
        // Clears the doorbell only while it is still this alert, so closing an older popup never
        // dismisses a newer alert.
        val stowPopup = remember(model, alert) { { if (model.doorbell === alert) model.doorbell = null; Unit } }
        DoorbellPopup(alert, door, preview, seconds, stowPopup)
}
