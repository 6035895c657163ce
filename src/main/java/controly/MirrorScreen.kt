/*
 * Draws the latest frame of a mirror session full screen on black, turned by quarter turns, with a
 * caption at top left. Each frame's BGRA pixels are installed into one Skia Bitmap that lasts as
 * long as the session is composed. The bitmap is closed when the session leaves composition or
 * changes.
 */
package controly

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.min
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.Rect

/** A phone's mirrored screen over everything, its way up, until Back ends the session. */
@Composable
fun MirrorScreen(session: MirrorSession) {
    val picture = session.picture
    // A single bitmap per session takes each new frame's pixels.
    val bitmap = remember(session) { Bitmap() }
    DisposableEffect(session) { onDispose { bitmap.close() } }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        Canvas(Modifier.fillMaxSize()) {
            // Reading the count redraws for every new picture.
            picture.count
            val shown = picture.latest ?: return@Canvas
            // An odd number of quarter turns swaps width and height for fitting. For example, a
            // 1080×2400 frame turned once stands 2400×1080.
            val turned = picture.turns % 2 == 1
            val (wide, high) = if (turned) shown.height to shown.width else shown.width to shown.height
            // The row stride is the width times 4, one byte per channel, so the pixels must be
            // packed row after row.
            bitmap.installPixels(ImageInfo(shown.width, shown.height, ColorType.BGRA_8888, ColorAlphaType.OPAQUE), shown.pixels, shown.width * 4)
            // Fitted and centred as it will stand, then drawn unturned and turned about the centre.
            val scale = min(size.width / wide, size.height / high)
            // In the same example, the rect is 864×1920 at (528, −420). Turned 90° about the
            // centre, it fills 1920×864 and is centred on the screen.
            val into = Rect.makeXYWH((size.width - shown.width * scale) / 2, (size.height - shown.height * scale) / 2,
                shown.width * scale, shown.height * scale)
            // Compose's rotate turns about the centre of the drawing area.
            rotate(90f * picture.turns) {
                drawIntoCanvas { drawColourPicture(it.nativeCanvas, bitmap, Rect.makeWH(shown.width.toFloat(), shown.height.toFloat()), into) }
            }
        }
        Text(
            if (picture.count == 0) "Waiting for ${session.phone}'s screen…" else "${session.phone} · Back stops mirroring",
            color = Skin.ink, fontSize = 16.sp,
            modifier = Modifier.align(Alignment.TopStart).padding(16.dp)
                .background(Skin.panel.copy(alpha = 0.7f), RoundedCornerShape(8.dp)).padding(horizontal = 12.dp, vertical = 6.dp),
        )
    }
}
