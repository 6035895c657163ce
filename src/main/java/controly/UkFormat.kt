package controly

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A date written the British way (day before month, 24-hour clock) in this PC's time zone. */
fun ukFormat(pattern: String, date: Date): String = SimpleDateFormat(pattern, Locale.UK).format(date)
