/*
 * Settings row showing whether the corner view is top or bottom right; a click saves it flipped.
 */
package controly

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.CornerPositionItem(setup: CameraSetup, model: AppModel) {
    // The flip reads cornerTop from setup, but copies every other field from the stored cameras.
    SettingRow(
        title = "Corner view position",
        value = if (setup.cornerTop) "Top right" else "Bottom right",
        modifier = Modifier.fillMaxWidth(),
    ) { model.store.saveCameras(model.store.cameras.copy(cornerTop = !setup.cornerTop)) }
}
