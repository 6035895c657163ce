/*
 * Routes each key event to moveHighlight with the focus manager kept in the array's first slot.
 */
package controly

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.KeyEvent

internal class HighlightMoveHandler(private val focus: Array<FocusManager?>, private val model: AppModel) : (KeyEvent) -> Boolean {
    /**
     * popupEntry is passed only while popups exist; otherwise null goes in.
     */
    override fun invoke(key: KeyEvent): Boolean = moveHighlight(key, focus[0], if (model.popups.isNotEmpty()) model.popupEntry else null, model.popupHasHighlight)
}
