/*
 * Shows a four-digit PIN pad in a popup. Pad buttons and typed keys feed one `key` handler: the
 * pad sends '\b' for Del and '\n' for OK, and typed keys reach `key` through `AppModel.pinKeys`
 * while the popup is up. Each attempt goes through `model.pinGuard.verify`. A null answer closes
 * the popup and runs `onOk`; any other answer is shown, and the digits are wiped.
 */
package controly

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Asks for a PIN on a number pad, in a popup. Digits come from the pad or from typed keys (through
 * [AppModel.pinKeys]). A PIN that [check] accepts closes the popup and runs [onOk]; wrong ones are
 * counted by the model's PinGuard, which locks out after five in a row.
 */
fun askPin(model: AppModel, title: String, check: (String) -> Boolean, onOk: () -> Unit) {
    model.show {
        // Held inside the popup's content, so each popup starts with no digits and no message.
        var pin by remember { mutableStateOf("") }
        var said by remember { mutableStateOf("") }
        val first = remember { FocusRequester() }
        val tryPin = {
            val problem = model.pinGuard.verify({ check(pin) })
            if (problem == null) {
                model.closePopup()
                onOk()
            } else {
                said = problem
                pin = ""
            }
        }
        val key: (Char) -> Unit = { c ->
            when {
                // Digits stop at four, and the fourth tries the PIN at once: typing 1, 2, 3, 4
                // checks "1234" without OK.
                c.isDigit() && pin.length < 4 -> { pin += c; if (pin.length == 4) tryPin() }
                // Deleting with no digits leaves the PIN empty.
                c == '\b' -> pin = pin.dropLast(1)
                // OK with no digits does nothing.
                c == '\n' && pin.isNotEmpty() -> tryPin()
            }
        }
        DisposableEffect(model) {
            model.pinKeys = key
            // Detaching on dispose stops typed keys reaching a popup that is gone.
            onDispose { model.pinKeys = null }
        }
        // `requestFocus` throws if the requester isn't attached yet, so a failure is ignored.
        LaunchedEffect(Unit) { runCatching { first.requestFocus() } }
        Panel(460.dp) {
            PanelTitle("🔒  $title")
            Text(if (pin.isEmpty()) "Type the PIN" else "●".repeat(pin.length), fontSize = 28.sp, color = Skin.ink)
            if (said.isNotEmpty()) Text(said, fontSize = 16.sp, color = Color(0xFFFFC857))
            listOf("123", "456", "789", "⌫0✓").forEachIndexed { row, keys ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    keys.forEachIndexed { i, k ->
                        val press: () -> Unit = when (k) {
                            '⌫' -> { { key('\b') } }
                            '✓' -> { { key('\n') } }
                            else -> { { key(k) } }
                        }
                        val label = when (k) { '⌫' -> "Del"; '✓' -> "OK"; else -> k.toString() }
                        val m = Modifier.width(110.dp)
                        // Only the "1" key gets the requester, so the pad opens with focus on it.
                        ActionButton(label, if (row == 0 && i == 0) m.focusRequester(first) else m, onClick = press)
                    }
                }
            }
            ActionButton("Cancel") { model.closePopup() }
        }
    }
}
