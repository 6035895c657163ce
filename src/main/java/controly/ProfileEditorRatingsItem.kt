package controly

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/** The profile editor's Ratings row (cycles the maximum film/series age rating). */
@Composable
internal fun LazyItemScope.ProfileEditorRatingsItem(
    row: Modifier,
    draft: MutableState<Profile>,
) {
    // The row shows ageLabel's text, not the raw maxAge number.
    SettingRow("Film and series ratings", ageLabel(draft.value.maxAge), row) {
        // Each tap stores what ageChoices.cycle returns for the current maxAge.
        draft.value = draft.value.copy(maxAge = ageChoices.cycle(draft.value.maxAge))
    }
}
