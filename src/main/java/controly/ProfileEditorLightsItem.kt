package controly

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/** The profile editor's Lights button toggle. */
private class ProfileEditorLightsItem(
    private val row: Modifier,
    private val draft: MutableState<Profile>,
) {
    @Composable
    fun LazyItemScope.invoke() {
        SettingRow("Lights button 💡", if (draft.value.canLights) "On" else "Off", row) {
            // Each tap flips canLights in the draft; copy keeps every other profile field.
            draft.value = draft.value.copy(canLights = !draft.value.canLights)
        }
    }
}
