/*
 * Shows the draft Profile's colour theme by skin name. The row's lambda writes back a new skin id,
 * picked by calling cycle on a choice list, into the shared draft state.
 */
package controly

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/** The profile editor's Colour theme row (cycles the colour skins). */
internal class ProfileEditorColourThemeItem(
    private val row: Modifier,
    private val draft: MutableState<Profile>,
) {
    @Composable
    fun LazyItemScope.invoke() {
        // An id with no match in skins shows the fallback label instead of a skin name.
        val skinName = skins.firstOrNull { it.id == draft.value.skin }?.name ?: "Same as the app"
        SettingRow("Colour theme", skinName, row) {
            // The choice list puts one extra entry before all skin ids. Using copy builds a new
            // Profile, so the state write is observed.
            draft.value = draft.value.copy(
                skin = (listOf("") + skins.map { it.id }).cycle(draft.value.skin),
            )
        }
    }
}
