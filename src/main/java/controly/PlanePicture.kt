package controly

import org.jetbrains.skia.Canvas
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.FilterTileMode
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect
import org.jetbrains.skia.RuntimeShaderBuilder
import org.jetbrains.skia.SamplingMode
import org.jetbrains.skia.Shader

/**
 * A video frame given as three 8-bit planes (brightness at full size, the two colour planes at
 * half size), combined into colour by a runtime shader when drawn.
 */
class PlanePicture : AutoCloseable {

    private val builder = VideoDrawing.builder()
    private val paint = Paint()

    // What is kept for the picture and let go when the next one comes in.
    private var shader: Shader? = null
    private var parts: List<Shader> = emptyList()
    private var images: List<Image> = emptyList()

    /** Builds the picture from three planes, each with its own row stride. */
    fun take(data: List<ByteArray>, planes: List<VideoPlane>, width: Int, height: Int) {
        // Without a builder every frame is ignored.
        val weigh = builder ?: return
        // A frame without three planes is dropped and the last picture kept.
        if (data.size != 3 || planes.size != 3) return
        // Brightness at full size, the two colour planes at half size rounded up.
        val areas = listOf(
            width to height,
            (width + 1) / 2 to (height + 1) / 2,
            (width + 1) / 2 to (height + 1) / 2,
        )
        val sent = areas.mapIndexed { only, (wide, high) ->
            val plane = planes[only]
            // Rows are plane.rowBytes apart, so padding past the visible width is skipped; each
            // data array must hold that many bytes for every row.
            Image.makeRaster(ImageInfo(wide, high, ColorType.GRAY_8, ColorAlphaType.OPAQUE), data[only], plane.rowBytes)
        }
        val wanted = sent.map {
            it.makeShader(FilterTileMode.CLAMP, FilterTileMode.CLAMP, SamplingMode.LINEAR, null)
        }
        // These names must match the children declared by the shader the builder was made from.
        weigh.child("brightness", wanted[0])
        weigh.child("blueness", wanted[1])
        weigh.child("redness", wanted[2])
        // Frames 720 high and up use other colour conversion weights.
        if (height >= 720) {
            weigh.uniform("weights", 1.7927f, 0.2132f, 0.5329f, 2.1124f)
        } else {
            weigh.uniform("weights", 1.5960f, 0.3918f, 0.8130f, 2.0172f)
        }
        val whole = weigh.makeShader()
        paint.shader = whole
        // The paint already holds the new shader, so closing the old objects here never leaves it
        // pointing at a closed one.
        let()
        shader = whole
        parts = wanted
        images = sent
    }

    /** Draws the picture, a frame of [wide] by [high], scaled into [into]. */
    fun draw(canvas: Canvas, wide: Int, high: Int, into: Rect) {
        // Nothing is drawn before the first take or after clear, and a zero size would divide by
        // zero below.
        if (shader == null || wide <= 0 || high <= 0) return
        canvas.save()
        canvas.translate(into.left, into.top)
        canvas.scale(into.width / wide, into.height / high)
        canvas.drawRect(Rect.makeWH(wide.toFloat(), high.toFloat()), paint)
        canvas.restore()
    }

    /** Closes and forgets the current shaders and images. */
    private fun let() {
        shader?.close()
        parts.forEach(Shader::close)
        images.forEach(Image::close)
        shader = null
        parts = emptyList()
        images = emptyList()
    }

    /** Takes the shader off the paint and lets go of the current picture. */
    fun clear() {
        paint.shader = null
        let()
    }

    override fun close() {
        clear()
        paint.close()
        builder?.close()
    }
}
