package controly

import java.time.LocalDate

// Stars a player earned on a single day.
class DayStars(val date: LocalDate, val stars: Int, val games: Int)
