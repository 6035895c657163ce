/*
 * Renders a popup menu as a titled column of rows, one for each supplied choice followed by a
 * Cancel row; tapping any row closes the popup through the model and then runs that row's action.
 */
package controly

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

class MenuPanelContent(
    private val title: String,
    private val choices: Array<Pair<String, () -> Unit>>,
    private val model: AppModel,
) {
    @Composable
    fun ColumnScope.Content() {
        PanelTitle(title)
        // "Cancel" only closes the popup, so its own action does nothing
        val cancelAction: () -> Unit = remember { {} }
        val items = buildList {
            choices.forEach { add(it) }
            // Cancel is appended last, so it always follows the supplied choices.
            add("Cancel" to cancelAction)
        }
        items.forEach { (label, onClickAction) ->
            val onClick = remember(model, onClickAction) {
                {
                    // The popup is closed before the chosen action runs.
                    model.closePopup()
                    onClickAction()
                }
            }
            SettingRow(
                label,
                null,
                Modifier.fillMaxWidth(),
                onClick = onClick,
            )
        }
    }
}
