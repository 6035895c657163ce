package controly

/**
 * The picture size to draw at: the video's own size when it is at most 64
 * pixels smaller than the box on each side, otherwise the box itself.
 */
fun pictureShape(wide: Int, high: Int, video: Pair<Int, Int>?): Pair<Int, Int> {
    if (video == null || video.first <= 0 || video.second <= 0) return wide to high
    // In a 1920×1080 box, a 1900×1050 video keeps its size; a 1800×1080 one gets the box.
    if (video.first in (wide - 64)..wide && video.second in (high - 64)..high) return video
    return wide to high
}

/** Whether [target] starts with a scheme of at least two characters and a colon, such as rtsp: or udp:. */
fun isAddress(target: String): Boolean =
    target.contains(Regex("^[A-Za-z][A-Za-z0-9+.-]+:"))
