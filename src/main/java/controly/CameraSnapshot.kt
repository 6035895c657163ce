package controly

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.skia.Image

// Null when the camera gives no snapshot or its bytes don't decode.
internal suspend fun cameraSnapshot(camera: Camera): ImageBitmap? {
    val picture = CameraWeb.snapshot(camera) ?: return null
    // runCatching turns a decode error into null rather than letting it reach the caller.
    return runCatching { Image.makeFromEncoded(picture).toComposeImageBitmap() }.getOrNull()
}
