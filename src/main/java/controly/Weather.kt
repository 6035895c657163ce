/*
 * Holds one place's weather readings, where feels-like, high and low default to the current
 * temperature.
 */
package controly

import java.util.Locale

data class Weather(
    val place: String,
    val temperatureC: Int,
    val summary: String,
    val emoji: String,
    val feelsC: Int = temperatureC,
    val highC: Int = temperatureC,
    val lowC: Int = temperatureC,
    val rainMm: Double = 0.0,
    val windMph: Int = 0,
    val days: List<DayForecast> = emptyList(),
) {
    /**
     * Below 0.1 mm reads Dry; otherwise one decimal with a UK point, so 1.26 shows 1.3 mm.
     */
    val rainText: String get() = if (rainMm < 0.1) "Dry" else "%.1f mm".format(Locale.UK, rainMm)
}
