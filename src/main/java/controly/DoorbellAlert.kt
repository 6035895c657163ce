package controly

import androidx.compose.ui.graphics.ImageBitmap

/**
 * A doorbell ring, together with the picture it caught (null when there is none).
 */
class DoorbellAlert(
    val title: String,
    val message: String,
    val image: ImageBitmap? = null,
    /** When it arrived. */
    val receivedAt: Long = System.currentTimeMillis(),
)
