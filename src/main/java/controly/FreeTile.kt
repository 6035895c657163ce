/*
 * Draws one channel as a row: a focusable, clickable name column and a star button beside it.
 * Focus on the name column lights the whole row and tells the page which channel is pointed at
 * through onPoint; clicking the column plays the channel. The star is a separate control, so
 * starring neither plays nor points.
 */
package controly

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A free channel on the Free TV page: its name, group and what airs now. Moving onto it points at
 * it (the page shows it larger), choosing it plays it, and the star keeps it among the favourites.
 */
@Composable
fun FreeTile(
    channel: FreeChannel,
    starred: Boolean,
    airing: IptvProgramme?,
    onPoint: () -> Unit,
    onStar: () -> Unit,
    onPlay: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    Row(
        Modifier.fillMaxWidth().padding(6.dp).clip(shape)
            .background(if (focused) Skin.brighter else Skin.panel)
            .border(3.dp, if (focused) Skin.accent else Color.Transparent, shape)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Focus and click belong only to this column, so moving onto the star neither lights the
        // tile nor calls onPoint.
        Column(
            Modifier.weight(1f)
                .onFocusChanged {
                    focused = it.isFocused
                    // onPoint fires each time focus arrives, never when it leaves.
                    if (it.isFocused) onPoint()
                }
                .clickable(onClick = onPlay)
                .padding(4.dp),
        ) {
            Text("📺  " + channel.name, color = Skin.heading, fontSize = 17.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Shows the programme now airing, or the channel's group when the guide has nothing
            // for it.
            Text(airing?.title ?: channel.group, color = Skin.soft, fontSize = 13.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        StarButton(starred, onStar)
    }
}
