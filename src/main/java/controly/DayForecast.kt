/*
 * Data class holding one forecast day's label and emoji, plus highC and lowC integers.
 */
package controly

data class DayForecast(val label: String, val emoji: String, val highC: Int, val lowC: Int)
