/*
 * Renders a row that flips the draft profile's askPin flag on each tap.
 */
package controly

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.ProfileEditorPinItem(
    row: Modifier,
    draft: MutableState<Profile>,
) {
    // The No label warns that without the PIN anyone can pick this profile, and copy keeps every
    // other draft field.
    SettingRow(
        "Ask for the PIN on this PC",
        if (draft.value.askPin) "Yes" else "No: anyone can choose this profile",
        row,
        onClick = { draft.value = draft.value.copy(askPin = !draft.value.askPin) },
    )
}
