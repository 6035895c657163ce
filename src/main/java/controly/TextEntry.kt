/*
 * Draws a label over a one-line text field. The field's border turns the accent colour while it
 * has focus, and it shows dots in place of the text when it is secret. The caller owns the text:
 * each keystroke goes to onChange, and the field shows whatever value is passed back in, so the
 * caller must store it. Up and down arrow events are caught before the field gets them and become
 * focus moves.
 */
package controly

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A labelled box to type into; a [secret] one shows dots instead of what is typed. */
@Composable
fun TextEntry(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    secret: Boolean = false,
) {
    // Used only to pick the border colour. onFocusChanged below sets it, and it starts false.
    var focused by remember { mutableStateOf(false) }
    // The background and the border share one shape, so their rounded corners line up.
    val shape = RoundedCornerShape(10.dp)
    // The arrow key handler uses this to move the highlight out of the field.
    val focus = LocalFocusManager.current
    Column(modifier) {
        Text(label, color = Skin.soft, fontSize = 14.sp)
        BasicTextField(
            value, onChange,
            singleLine = true,
            textStyle = TextStyle(color = Skin.ink, fontSize = 18.sp),
            cursorBrush = SolidColor(Skin.accent),
            visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
            modifier = Modifier.fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.3f), shape)
                .border(2.dp, if (focused) Skin.accent else Skin.soft.copy(alpha = 0.4f), shape)
                .onFocusChanged { focused = it.isFocused }
                // One line has no up or down inside it, so those keys move the highlight on, as anywhere else.
                .onPreviewKeyEvent { key ->
                    val way = when (key.key) {
                        Key.DirectionUp -> FocusDirection.Up
                        Key.DirectionDown -> FocusDirection.Down
                        else -> return@onPreviewKeyEvent false
                    }
                    // Focus moves only on key-down. Pressing Down gives one key-down, which moves
                    // focus, and then one key-up, which does nothing here.
                    if (key.type == KeyEventType.KeyDown) focus.moveFocus(way)
                    // Both the down and the up event of an arrow are consumed, so neither reaches
                    // the text field. Any other key returned false above and still edits the text.
                    true
                }
                .padding(horizontal = 14.dp, vertical = 10.dp),
        )
    }
}
