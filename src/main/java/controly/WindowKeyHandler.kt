/*
 * Adapts windowKey into a key-event callback, binding the model, player and controls given at
 * construction.
 */
package controly

import androidx.compose.ui.input.key.KeyEvent

internal class WindowKeyHandler(private val model: AppModel, private val player: Player?, private val controls: Controls) : (KeyEvent) -> Boolean {
    override fun invoke(key: KeyEvent): Boolean = windowKey(key, model, player, controls)
}
