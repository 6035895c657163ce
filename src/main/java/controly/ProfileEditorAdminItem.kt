/*
 * Renders a tappable settings row that flips the caller-owned makeOwner flag, showing Yes or No
 * for making this profile the main admin.
 */
package controly

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.ProfileEditorAdminItem(
    row: Modifier,
    makeOwner: MutableState<Boolean>,
) {
    SettingRow(
        "Make main admin",
        if (makeOwner.value) "Yes" else "No",
        row,
        onClick = { makeOwner.value = !makeOwner.value },
    )
}
