package controly

import org.json.JSONObject

/** Sets the stars [profileId] has on the star chart; never fewer than none. */
fun setStars(store: Store, profileId: String, count: Int) {
    val all = runCatching { JSONObject(store.starsJson) }.getOrDefault(JSONObject())
    store.starsJson = all.put(profileId, count.coerceAtLeast(0)).toString()
}
