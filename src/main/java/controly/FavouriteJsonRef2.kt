/*
 * Same as FavouriteJsonRef1: passes each Favourite to WebRemote.favouriteJson for its JSON.
 */
package controly

import org.json.JSONObject

internal class FavouriteJsonRef2(private val receiver: WebRemote) : (Favourite) -> JSONObject {
    override fun invoke(favourite: Favourite): JSONObject = receiver.favouriteJson(favourite)
}
