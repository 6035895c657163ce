package controly

/**
 * One occurrence of a diary event; start and end are epoch milliseconds, resolved from the ICS.
 */
data class CalendarEvent(
    val title: String,
    val start: Long,
    val end: Long,
    val allDay: Boolean,
    val location: String,
)
