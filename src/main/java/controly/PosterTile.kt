package controly

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A poster in a grid of films or shows: the picture (or the badge while there is none), the
 * name under it, and marks for a favourite, a watched title, one under way (a bar along the foot),
 * one that plays at once, and an optional caption over the corner. Choosing plays or opens;
 * a long press does what the page gives it.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PosterTile(
    name: String,
    logo: String,
    kindLabel: String,
    favourite: Boolean,
    watched: Boolean,
    progress: Boolean,
    caption: String?,
    playable: Boolean,
    onLongClick: () -> Unit,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    var picture by remember(logo) { mutableStateOf(if (logo.isEmpty()) null else Images.cached(logo)) }
    LaunchedEffect(logo) {
        if (logo.isNotEmpty() && picture == null) picture = Images.load(logo)
    }
    val shape = RoundedCornerShape(10.dp)
    Column(
        Modifier.fillMaxWidth().padding(6.dp).clip(shape)
            .background(if (focused) Skin.brighter else Skin.panel)
            .border(3.dp, if (focused) Skin.accent else Color.Transparent, shape)
            .onFocusChanged { focused = it.hasFocus }
            .combinedClickable(onLongClick = onLongClick, onClick = onClick),
    ) {
        Box(Modifier.fillMaxWidth().aspectRatio(2f / 3f).background(Skin.soft.copy(alpha = 0.2f))) {
            val shown: ImageBitmap? = picture
            if (shown != null) {
                Image(shown, name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Text(kindLabel, fontSize = 40.sp, modifier = Modifier.align(Alignment.Center))
            }
            val marks = (if (favourite) "★" else "") + (if (watched) "✓" else "") + (if (playable) "▶" else "")
            if (marks.isNotEmpty()) Mark(marks, Modifier.align(Alignment.TopEnd))
            if (caption != null) Mark(caption, Modifier.align(Alignment.BottomStart))
            if (progress) {
                Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(4.dp).background(Skin.accent))
            }
        }
        Text(
            name, color = Skin.heading, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
        )
    }
}

/** A short label on the poster, dark behind light text so it reads over any picture. */
@Composable
private fun Mark(text: String, modifier: Modifier) {
    Text(
        text, color = Color.White, fontSize = 13.sp, maxLines = 1,
        modifier = modifier.padding(6.dp).clip(RoundedCornerShape(6.dp))
            .background(Color(0xCC000000)).padding(horizontal = 6.dp, vertical = 2.dp),
    )
}
