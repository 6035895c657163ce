/*
 * Draws a rounded, focusable card for one folder or drive, with optional small buttons beneath.
 * The card highlights while it or either of its buttons holds focus, because it watches hasFocus;
 * each button highlights only for its own focus, because it watches isFocused. The card can be
 * clicked only when onOpen is given, and the button row appears only when there is at least one
 * button to show.
 */
package controly

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A folder or drive on the Files page. Choosing the tile opens it; remove (only offered to those
 * who manage) and sign in show as small buttons when they are given.
 */
@Composable
fun FolderTile(
    title: String,
    icon: String,
    path: String,
    onRemove: (() -> Unit)?,
    onSignIn: (() -> Unit)?,
    onOpen: (() -> Unit)?,
) {
    // Set only by onFocusChanged below, and it drives both the background and the border colour.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    Column(
        Modifier.fillMaxWidth().padding(6.dp).clip(shape)
            .background(if (focused) Skin.brighter else Skin.panel)
            .border(3.dp, if (focused) Skin.accent else Color.Transparent, shape)
            .onFocusChanged { focused = it.hasFocus }
            .clickable(enabled = onOpen != null) { onOpen?.invoke() }
            .padding(14.dp),
    ) {
        Text(icon, fontSize = 30.sp)
        Text(title, color = Skin.heading, fontSize = 18.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(path, color = Skin.soft, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Sign in is placed before Remove whenever both are given.
        if (onSignIn != null || onRemove != null) {
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                onSignIn?.let { TileButton("Sign in", it) }
                onRemove?.let { TileButton("Remove", it) }
            }
        }
    }
}

@Composable
private fun TileButton(label: String, onClick: () -> Unit) {
    // Each button keeps its own focus flag, so only the focused button turns accent-coloured with
    // black text.
    var focused by remember { mutableStateOf(false) }
    Text(
        label,
        color = if (focused) Color.Black else Skin.ink,
        fontSize = 13.sp,
        modifier = Modifier.clip(RoundedCornerShape(8.dp))
            .background(if (focused) Skin.accent else Skin.soft.copy(alpha = 0.25f))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}
