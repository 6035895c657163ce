package controly

import java.util.Date

/** The time of day of an epoch-seconds moment, as programme times are written ("HH:mm"). */
fun clock(epochSeconds: Long): String = ukFormat("HH:mm", Date(epochSeconds * 1000))
