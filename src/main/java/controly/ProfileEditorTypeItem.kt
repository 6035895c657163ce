package controly

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class ProfileEditorTypeItem(
    private val row: Modifier,
    private val draft: MutableState<Profile>,
    private val makeOwner: MutableState<Boolean>,
) : @Composable (LazyItemScope.() -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Changing type overwrites pages and unrestricted, dropping any hand-picked tabs, and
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
                    pages = if (adultNow) profileTabs.map { (key, _) -> key } else listOf("Apps"),
                    unrestricted = adultNow,
                )
                makeOwner.value = false
            },
        )
    }
}
