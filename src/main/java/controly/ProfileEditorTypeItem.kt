package controly

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.ProfileEditorTypeItem(
    row: Modifier,
    draft: MutableState<Profile>,
    makeOwner: MutableState<Boolean>,
) {
    // Changing type overwrites tabs and allApps, dropping any hand-picked tabs, and
    // resets makeOwner to false so an earlier main-admin choice doesn't carry over.
    SettingRow(
        "Type",
        if (draft.value.admin) "Adult" else "Kid",
        row,
        onClick = {
            val adultNow = !draft.value.admin
            // Adults get every tab; kids only get the apps page.
            draft.value = draft.value.copy(
                admin = adultNow,
                tabs = if (adultNow) adultTabs.map { (key, _) -> key } else listOf("Apps"),
                allApps = adultNow,
            )
            makeOwner.value = false
        },
    )
}
