package controly

/**
 * The size of one plane of a video frame: the bytes in each row, and the
 * number of rows.
 */
class VideoPlane(val rowBytes: Int, val rows: Int) {
    /** All the bytes in the plane. */
    val bytes: Int get() = rowBytes * rows
}
