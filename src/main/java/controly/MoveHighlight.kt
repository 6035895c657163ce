package controly

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * The arrow keys move the highlight from control to control. While a popup is open and nothing in
 * it is highlighted yet, the first arrow goes into the popup instead ([popupEntry]).
 */
fun moveHighlight(key: KeyEvent, focus: FocusManager?, popupEntry: FocusRequester?, popupHasHighlight: Boolean): Boolean {
    if (key.type != KeyEventType.KeyDown) return false
    val direction = when (key.key) {
        Key.DirectionUp -> FocusDirection.Up
        Key.DirectionDown -> FocusDirection.Down
        Key.DirectionLeft -> FocusDirection.Left
        Key.DirectionRight -> FocusDirection.Right
        else -> return false
    }
    if (popupEntry != null && !popupHasHighlight) {
        return runCatching { popupEntry.requestFocus() }.isSuccess
    }
    return focus?.moveFocus(direction) ?: false
}
