package controly

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/** The profile editor's Name row (a short text entry capped at 20 characters). */
internal class ProfileEditorNameItem(
    private val row: Modifier,
    private val draft: MutableState<Profile>,
) {
    @Composable
    fun LazyItemScope.invoke() {
        // Each edit keeps only the first 20 characters, so longer pasted text is cut.
        TextEntry(draft.value.name, { draft.value = draft.value.copy(name = it.take(20)) }, "Name", row)
    }
}
