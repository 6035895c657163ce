/*
 * Wraps WebRemote.favouriteJson as a function turning a Favourite into JSON.
 */
package controly

import org.json.JSONObject

internal class FavouriteJsonRef1(private val receiver: WebRemote) : (Favourite) -> JSONObject {
    override fun invoke(favourite: Favourite): JSONObject = receiver.favouriteJson(favourite)
}
