package controly

/**
 * Today's events, tomorrow's, and the one line to show when a calendar couldn't be read.
 */
data class CalendarDay(
    val events: List<CalendarEvent>,
    val error: String? = null,
    val tomorrow: List<CalendarEvent> = emptyList(),
)
