package controly

import java.time.LocalDate

/**
 * Whether [day] is the profile's birthday. A 29 February birthday falls on 28 February in years
 * without a leap day, as in Countdowns.
 */
fun isBirthdayOn(profile: Profile, day: LocalDate): Boolean {
    val born = runCatching { LocalDate.parse(profile.birthDate) }.getOrNull() ?: return false
    val month = born.monthValue
    var date = born.dayOfMonth
    if (month == 2 && date == 29 && !day.isLeapYear) date = 28
    return day.monthValue == month && day.dayOfMonth == date
}
