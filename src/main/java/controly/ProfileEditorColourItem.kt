/*
 * Renders a colour row for the draft profile; tapping stores a copy with the hue returned by cycle
 * over avatarHues.
 */
package controly

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.ProfileEditorColourItem(
    row: Modifier,
    draft: MutableState<Profile>,
) {
    // A hue missing from avatarHues gives indexOf -1, which is coerced to 0, so the first name
    // shows.
    SettingRow(
        "Colour",
        avatarHueNames[avatarHues.indexOf(draft.value.hue).coerceAtLeast(0)],
        row,
        onClick = {
            draft.value = draft.value.copy(hue = cycle(avatarHues, draft.value.hue))
        },
    )
}
