/*
 * Draws a star glyph, filled and in the accent colour when starred and hollow otherwise, that
 * calls `onClick` when chosen. Its own focus flag paints a soft background behind it, so the
 * remote's highlight shows even inside a larger tile.
 */
package controly

import androidx.compose.foundation.background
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

/** The star at a tile's end that makes it a favourite, or stops it being one. */
@Composable
fun StarButton(starred: Boolean, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    // `onFocusChanged` sits before `clickable`, so it sees the focus of the clickable node that
    // follows it and tints the background that comes earlier in the chain.
    Text(
        if (starred) "★" else "☆",
        color = if (starred) Skin.accent else Skin.ink,
        fontSize = 24.sp,
        modifier = Modifier.clip(RoundedCornerShape(8.dp))
            .background(if (focused) Skin.soft.copy(alpha = 0.4f) else Color.Transparent)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp),
    )
}
