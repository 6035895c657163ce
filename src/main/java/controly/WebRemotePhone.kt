package controly

import java.awt.Image
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64

import javax.imageio.ImageIO

/** Scales the image down to at most 640 pixels wide and gives it back as a Base64 JPEG. */
fun smallJpeg(full: BufferedImage): String {
    val w = minOf(full.width, 640)
    // Keeps aspect ratio: 1920x1080 becomes 640x360; at least 1 pixel tall.
    val h = (full.height * w / full.width).coerceAtLeast(1)

    // RGB without alpha, since ImageIO's JPEG writer refuses alpha images.
    val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.drawImage(full.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null)
    g.dispose()

    val out = ByteArrayOutputStream()
    ImageIO.write(img, "jpg", out)
    return Base64.getEncoder().encodeToString(out.toByteArray())
}
