/*
 * Renders a picture row showing the draft's avatarText; tapping stores a copy whose avatar is
 * cycle's result over avatars.
 */
package controly

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.ProfileEditorPictureItem(
    row: Modifier,
    draft: MutableState<Profile>,
) {
    // An avatar not in avatars is swapped for avatars.last() before cycling, and last() throws if
    // avatars is empty.
    SettingRow(
        "Picture",
        draft.value.avatarText,
        row,
        onClick = {
            draft.value = draft.value.copy(
                avatar = cycle(
                    avatars,
                    if (draft.value.avatar in avatars) draft.value.avatar else avatars.last(),
                ),
            )
        },
    )
}
