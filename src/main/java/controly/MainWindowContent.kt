package controly

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.window.FrameWindowScope

private class MainWindowContent(private val alert: DoorbellAlert, private val model: AppModel, private val preview: Player?) : @Composable FrameWindowScope.() -> Unit {
    @Composable override fun FrameWindowScope.invoke() {
        val door = model.store.cameras.doorCamera
        val seconds = model.store.prefs.popupSeconds
        // Clears the doorbell only while it is still this alert, so closing an older popup never
        // dismisses a newer alert.
        val stowPopup = remember(model, alert) { { if (model.doorbell === alert) model.doorbell = null; Unit } }
        DoorbellPopup(alert, door, preview, seconds, stowPopup)
    }
}
