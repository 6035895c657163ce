/*
 * Renders the lights setting as On or Off and flips canLights in the shared draft Profile.
 */
package controly

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/** The profile editor's Lights button toggle. */
@Composable
internal fun LazyItemScope.ProfileEditorLightsItem(
    row: Modifier,
    draft: MutableState<Profile>,
) {
    SettingRow("Lights button 💡", if (draft.value.canLights) "On" else "Off", row) {
        // Assigning a fresh copy, not mutating in place, makes the MutableState change visible so
        // the row recomposes.
        draft.value = draft.value.copy(canLights = !draft.value.canLights)
    }
}
