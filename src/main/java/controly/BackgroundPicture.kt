/*
 * Loads the picture at the chosen path off the main thread and draws it cropped to fill the space,
 * drawing nothing until it loads.
 */
package controly

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The background picture chosen in Settings › General, filling the screen behind everything. */
@Composable
fun BackgroundPicture(path: String, modifier: Modifier = Modifier) {
    // Keyed on the path, so a new choice reloads the picture; it starts at null, so nothing shows
    // meanwhile.
    val picture by produceState<ImageBitmap?>(null, path) {
        // A blank path means no picture and no file read.
        value = if (path.isBlank()) null else withContext(Dispatchers.IO) { Pictures.load(File(path)) }
    }
    picture?.let { Image(it, null, modifier, contentScale = ContentScale.Crop) }
}
