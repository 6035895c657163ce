package controly

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint

/**
 * The window's first look at every key, before the highlighted control: wakes a covered screen,
 * feeds an open PIN prompt, hands keys to the Stories page and the player, opens the highlighted
 * thing's options, and takes Back (Escape) through [AppModel.back]. True when the key is used up.
 */
fun windowKey(key: KeyEvent, model: AppModel, player: Player?, controls: Controls): Boolean {
    if (key.type != KeyEventType.KeyDown) return false
    model.lastInput = System.currentTimeMillis()
    // A key on a covered screen only wakes it.
    if (model.covered) {
        model.wake()
        return true
    }
    model.pinKeys?.let { typed ->
        when {
            key.key == Key.Backspace -> typed('\b')
            key.key == Key.Enter || key.key == Key.NumPadEnter -> typed('\n')
            key.utf16CodePoint.toChar().isDigit() -> typed(key.utf16CodePoint.toChar())
            key.key == Key.Escape -> return@let
            else -> return true
        }
        return true
    }
    if (model.popups.isEmpty() && model.section == Section.Stories && model.stories.keys?.invoke(key) == true) return true
    if (model.watching != null) controls.show()
    return when (key.key) {
        Key.Escape, Key.Back -> {
            model.back()
            true
        }
        Key.Menu -> HighlightedOptions.current?.let { it(); true } ?: false
        Key.VolumeUp -> { model.changeVolume(model.volume + 5); model.volumeChanged(); true }
        Key.VolumeDown -> { model.changeVolume(model.volume - 5); model.volumeChanged(); true }
        else -> false
    }
}
