package controly

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Both lookups run on Dispatchers.IO, so main-thread coroutines can await them without blocking;
 * the user agent is rebuilt for each fetch.
 */
object WeatherRepository {

    // User-Agent sent with the forecast requests.
    private val agent: String get() = "ControlyTV-Windows/${AppUpdater.currentName} https://tvapp.example"

    /** Conditions and forecast for a place, from MetNo. */
    suspend fun fetch(place: String, latitude: Double, longitude: Double): Weather? =
        withContext(Dispatchers.IO) { MetNo.forecast(place, latitude, longitude, agent) }

    /** Places matching the text in [query]. */
    suspend fun search(query: String): List<PlaceResult>? =
        withContext(Dispatchers.IO) { Places.search(query, 6) }
}
