/*
 * A focusable, clickable row whose look follows its own focus. The focus handler stores focus in
 * remembered state, and the background, border and value colour read it. Title and detail take the
 * remaining width, and the value sits at the right.
 */
package controly

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One row of a settings list or menu: its title, an optional line under it, and the current
 * value on the right. Choosing it (OK, Enter or a click) runs [onClick].
 */
@Composable
fun SettingRow(
    title: String,
    value: String? = null,
    modifier: Modifier = Modifier,
    detail: String? = null,
    onClick: () -> Unit,
) {
    // Local to each row and set only by onFocusChanged; it starts false.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)
    // Order matters here. clip comes before background and border so both follow the rounded
    // shape. onFocusChanged sits ahead of clickable, which supplies the focus target it watches.
    // Padding comes last, so the highlight covers the padded area.
    Row(
        modifier.clip(shape)
            .background(if (focused) Skin.brighter else Skin.panel)
            .border(3.dp, if (focused) Skin.accent else Color.Transparent, shape)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column the space left after the value, pushing the value to
        // the right edge.
        Column(Modifier.weight(1f)) {
            Text(title, color = Skin.heading, fontSize = 18.sp)
            if (detail != null) Text(detail, color = Skin.soft, fontSize = 14.sp)
        }
        // A null value draws nothing on the right.
        if (value != null) Text(value, color = if (focused) Skin.accent else Skin.ink, fontSize = 17.sp)
    }
}
