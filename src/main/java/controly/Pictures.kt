/*
 * Finds photo files under a folder, decodes one, and redraws it upright and scaled down as a
 * Compose bitmap. find walks the folder tree and keeps files that pass isPicture. load reads the
 * bytes, decodes them with Skia, reads the stored orientation, and hands both to upright, which
 * draws onto a new raster surface. Both choose methods pass a start folder to the model's chooser.
 */
package controly

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.io.File
import kotlin.math.max
import kotlin.math.min
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data
import org.jetbrains.skia.EncodedOrigin
import org.jetbrains.skia.Image
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode
import org.jetbrains.skia.Surface

/** Finds, reads and picks photos. */
object Pictures {
    /**
     * Lowercase extensions without the dot; isPicture lowercases before matching, so JPG also
     * counts.
     */
    private val endings = setOf("jpg", "jpeg", "png", "bmp", "gif", "webp")

    fun isPicture(file: File): Boolean = file.extension.lowercase() in endings

    /** Looks through a folder (a few levels down) for photos. */
    fun find(folder: String): List<File> {
        // A blank path yields no files without touching the disk.
        if (folder.isBlank()) return emptyList()
        // The walk is lazy, so it stops after 3000 matches, looking at most four levels below the
        // folder.
        return File(folder)
            .walkTopDown()
            .maxDepth(4)
            .filter { it.isFile && isPicture(it) }
            .take(3000)
            .toList()
    }

    /** Reads a photo, turning it upright if it was shot sideways, and shrinking it so its
     *  longest side is at most [longest] pixels. Returns null for huge or unreadable files. */
    fun load(file: File, longest: Int = 1920): ImageBitmap? =
        runCatching {
            // Files over 40,000,000 bytes return null before reading; any thrown error also ends
            // as null through getOrNull.
            if (file.length() > 40_000_000) return null
            val encoded = file.readBytes()
            val picture = Image.makeFromEncoded(encoded)
            // A second pass over the same bytes reads only the stored orientation.
            val turn = Codec.makeFromData(Data.makeFromBytes(encoded)).use { it.encodedOrigin }
            picture.use { upright(it, turn, longest) }
        }.getOrNull()

    internal fun upright(image: Image, origin: EncodedOrigin, longest: Int): ImageBitmap {
        val quarters =
            origin == EncodedOrigin.LEFT_TOP ||
                origin == EncodedOrigin.RIGHT_TOP ||
                origin == EncodedOrigin.RIGHT_BOTTOM ||
                origin == EncodedOrigin.LEFT_BOTTOM
        // A quarter turn swaps the photo's width and height.
        val factor = min(1f, longest.toFloat() / max(image.width, image.height))
        // Example: 4000x3000 with longest 1920 gives factor 0.48, so 1920x1440; smaller photos
        // keep factor 1, and each side is at least 1.
        val width = max(1, (image.width * factor).toInt())
        val height = max(1, (image.height * factor).toInt())
        // With a quarter turn that example gets a 1440x1920 canvas.
        val canvasWidth = if (quarters) height else width
        val canvasHeight = if (quarters) width else height

        val surface = Surface.makeRasterN32Premul(canvasWidth, canvasHeight)
        val canvas = surface.canvas
        // Each branch moves and turns the canvas so the scaled photo, drawn at the origin, falls
        // inside the canvas; any other origin draws unchanged.
        when (origin) {
            EncodedOrigin.TOP_RIGHT -> { canvas.translate(width.toFloat(), 0f); canvas.scale(-1f, 1f) }
            EncodedOrigin.BOTTOM_RIGHT -> { canvas.translate(width.toFloat(), height.toFloat()); canvas.rotate(180f) }
            EncodedOrigin.BOTTOM_LEFT -> { canvas.translate(0f, height.toFloat()); canvas.scale(1f, -1f) }
            EncodedOrigin.LEFT_TOP -> { canvas.rotate(90f); canvas.scale(1f, -1f) }
            EncodedOrigin.RIGHT_TOP -> { canvas.translate(height.toFloat(), 0f); canvas.rotate(90f) }
            EncodedOrigin.RIGHT_BOTTOM -> { canvas.translate(height.toFloat(), width.toFloat()); canvas.rotate(90f); canvas.scale(-1f, 1f) }
            EncodedOrigin.LEFT_BOTTOM -> { canvas.translate(0f, width.toFloat()); canvas.rotate(270f) }
            else -> Unit
        }
        canvas.drawImageRect(
            image,
            Rect.makeWH(image.width.toFloat(), image.height.toFloat()),
            Rect.makeWH(width.toFloat(), height.toFloat()),
            SamplingMode.MITCHELL,
            null,
            true,
        )
        // The surface and the snapshot are closed once the Compose bitmap is made.
        return surface.use { it.makeImageSnapshot().use { snapshot -> snapshot.toComposeImageBitmap() } }
    }

    private fun mine(): File = File(System.getProperty("user.home"), "Pictures")

    fun choosePicture(model: AppModel, chosen: (File) -> Unit) {
        model.chooseFile("Choose a picture", mine(), endings.toList()) { chosen(it) }
    }

    fun chooseFolder(model: AppModel, current: String, chosen: (File) -> Unit) {
        // Starts at the current folder only if it names an existing directory, otherwise at
        // Pictures under the home directory.
        val start = current.takeIf { it.isNotBlank() && File(it).isDirectory }?.let(::File) ?: mine()
        model.chooseFile("Choose a folder of photos", start, null, true, chosen)
    }
}
