/*
 * Checks that favourites come back unchanged through favouritesTo and favouritesFrom, and that
 * favouritesFrom drops bad entries.
 */
package controly

import kotlin.test.Test
import kotlin.test.assertEquals
import org.json.JSONArray
import org.json.JSONObject

class FavouritesTest {
    @Test
    fun favouritesSurviveTheSavedForm() {
        val list = listOf(Favourite(IptvKind.Live, "7", "News", "logo.png"), Favourite(IptvKind.Movies, "12", "Film", extension = "mkv"))
        assertEquals(list, favouritesFrom(JSONArray(favouritesTo(list).toString())))
    }

    @Test
    fun badEntriesAreSkippedAndMissingExtensionFallsBack() {
        val saved = JSONArray()
            .put("not an object")
            .put(JSONObject().put("k", "Radio").put("id", "1"))
            .put(JSONObject().put("k", "Live").put("id", " "))
            .put(JSONObject().put("k", "Series").put("id", "9").put("n", "Show"))
        // Of four entries only the Series one is kept; the missing logo becomes an empty string
        // and the missing extension becomes mp4.
        assertEquals(listOf(Favourite(IptvKind.Series, "9", "Show", "", "mp4")), favouritesFrom(saved))
    }
}
