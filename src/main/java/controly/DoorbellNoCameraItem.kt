/*
 * Row choosing no door camera; a click saves the stored cameras' atDoor result for an empty id.
 */
package controly

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.DoorbellNoCameraItem(setup: CameraSetup, model: AppModel) {
    // value is null unless door is empty, so "Chosen" shows only then.
    SettingRow(
        title = "No camera",
        value = "Chosen".takeIf { setup.door.isEmpty() },
        modifier = Modifier.fillMaxWidth(),
    ) { model.store.saveCameras(model.store.cameras.atDoor("")) }
}
