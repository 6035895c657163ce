/*
 * Draws one station row: a clickable column with the name and country that calls `onPlay`,
 * followed by a `StarButton` that calls `onToggleStar`. Only the play column reports focus to this
 * tile, so the accent border follows it, while the star shows its own highlight. `selected` tints
 * the background and swaps the radio icon for a play arrow.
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
 * A radio station on the Radio page: choosing it plays it, the star keeps it among the favourites.
 * The one playing now is drawn in the accent colour.
 */
@Composable
fun StationTile(
    station: RadioStation,
    selected: Boolean,
    starred: Boolean,
    onToggleStar: () -> Unit,
    onPlay: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    // Order matters: the first padding leaves a margin outside the rounded shape, and `clip` then
    // shapes the background and border. The last padding spaces the contents inside.
    Row(
        Modifier.fillMaxWidth().padding(6.dp).clip(shape)
            .background(if (selected) Skin.accent.copy(alpha = 0.35f) else Skin.panel)
            .border(3.dp, if (focused) Skin.accent else Color.Transparent, shape)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // `weight(1f)` gives the text all the width the star leaves, so the star keeps its size
        // and long names are cut with an ellipsis.
        Column(
            Modifier.weight(1f)
                .onFocusChanged { focused = it.isFocused }
                .clickable(onClick = onPlay)
                .padding(4.dp),
        ) {
            Text((if (selected) "▶  " else "📻  ") + station.name, color = Skin.heading, fontSize = 17.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(station.country, color = Skin.soft, fontSize = 13.sp, maxLines = 1)
        }
        StarButton(starred, onToggleStar)
    }
}
