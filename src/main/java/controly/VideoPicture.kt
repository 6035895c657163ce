package controly

import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Image
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode

/**
 * Put a full-colour video frame on the canvas: the [from] part of the bitmap,
 * scaled smoothly into [into].
 */
fun drawColourPicture(
    canvas: Canvas,
    bitmap: Bitmap,
    from: Rect,
    into: Rect,
) {
    // A fresh image per frame, closed in finally so it is freed even if drawing throws.
    val image = Image.makeFromBitmap(bitmap)
    try {
        // The final true keeps smooth scaling from sampling outside [from].
        canvas.drawImageRect(image, from, into, SamplingMode.LINEAR, null, true)
    } finally {
        image.close()
    }
}
