package controly

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class ProfileEditorAdminItem(
    private val row: Modifier,
    private val makeOwner: MutableState<Boolean>,
) : @Composable (LazyItemScope.() -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // This row only toggles makeOwner; the Type row sets it back to No whenever adult or kid
        // changes.
        SettingRow(
            "Make main admin",
            if (makeOwner.value) "Yes" else "No",
            row,
            onClick = { makeOwner.value = !makeOwner.value },
        )
    }
}
