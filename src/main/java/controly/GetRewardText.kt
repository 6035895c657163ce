package controly

import org.json.JSONArray

/** The rewards stars buy, one a line as "name = cost", as the remote edits them. */
fun getRewardText(store: Store): String = runCatching {
    val array = JSONArray(store.rewardsJson)
    (0 until array.length()).map { array.getJSONObject(it) }
        .joinToString("\n") { "${it.optString("name")} = ${it.optInt("cost")}" }
}.getOrDefault("")
