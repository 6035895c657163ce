/*
 * Renders the search setting as On or Off and flips canSearch in the shared draft Profile.
 */
package controly

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/** The profile editor's Search button toggle. */
@Composable
internal fun LazyItemScope.ProfileEditorSearchItem(
    row: Modifier,
    draft: MutableState<Profile>,
) {
    SettingRow("Search button 🔍", if (draft.value.canSearch) "On" else "Off", row) {
        // The new Profile copy replaces the whole state value, so readers of draft see the toggled
        // flag.
        draft.value = draft.value.copy(canSearch = !draft.value.canSearch)
    }
}
