/*
 * Draws a text label with a rounded background that acts as a button; its colours follow keyboard
 * focus and the `enabled` flag.
 */
package controly

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A button with a word on it; a button that can't be used now shows faded and does nothing. */
@Composable
fun ActionButton(label: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // Local to each button and set only by `onFocusChanged`; it drives the text, fill and border
    // colours.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)
    Text(
        label,
        color = when {
            // Disabled wins over focus, so a focused disabled button still shows faded text.
            !enabled -> Skin.soft
            focused -> Color.Black
            else -> Skin.ink
        },
        fontSize = 17.sp,
        modifier = modifier.clip(shape)
            .background(if (focused && enabled) Skin.accent else Skin.soft.copy(alpha = 0.25f))
            .border(2.dp, if (focused) Skin.accent else Color.Transparent, shape)
            .onFocusChanged { focused = it.isFocused }
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 10.dp),
    )
}
