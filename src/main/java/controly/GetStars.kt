package controly

import org.json.JSONObject

/** The stars [profileId] has on the star chart, kept in [Store.starsJson] by profile id. */
fun getStars(store: Store, profileId: String): Int =
    runCatching { JSONObject(store.starsJson).optInt(profileId) }.getOrDefault(0)
