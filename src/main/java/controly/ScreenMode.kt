package controly

/** A monitor screen mode. Two modes are the same when width, height and refresh rate are. */
data class ScreenMode(val width: Int, val height: Int, val hertz: Int) {
    /**
     * Gives text such as "1920 × 1080, 60 Hz".
     */
    val label get() = "$width × $height, $hertz Hz"
}
