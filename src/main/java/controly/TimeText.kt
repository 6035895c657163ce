package controly

/** A play position as a clock reads it: 65,000 ms gives "1:05", an hour and more "1:02:03". */
fun timeText(ms: Long): String {
    val s = ms / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}
