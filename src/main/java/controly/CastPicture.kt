/*
 * Shows a cast picture full screen. It first takes the picture from the Images cache, and only on
 * a miss loads it in a launched effect, marking failure when the load gives null. Until the
 * picture shows, the title sits in the middle; once it shows, a non-empty title sits at the bottom
 * left.
 */
package controly

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A picture cast to the TV, over everything until Back; its title while it loads or if it can't. */
@Composable
fun CastPicture(request: CastRequest) {
    // State is keyed on request, so a new cast starts again from the cache and clears the failed
    // flag.
    var picture by remember(request) { mutableStateOf(Images.cached(request.url)) }
    var failed by remember(request) { mutableStateOf(false) }
    LaunchedEffect(request) {
        // failed is set together with the picture, so a null load switches the centre text from
        // the title to the error message.
        if (picture == null) picture = Images.load(request.url).also { failed = it == null }
    }
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        picture?.let { Image(it, request.title, Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
        if (picture == null) {
            Text(if (failed) "The picture sent to this TV can't be shown." else request.title, color = Skin.ink, fontSize = 22.sp)
        }
        if (picture != null && request.title.isNotEmpty()) {
            Text(request.title, color = Color.White, fontSize = 18.sp, modifier = Modifier.align(Alignment.BottomStart).padding(24.dp))
        }
    }
}
