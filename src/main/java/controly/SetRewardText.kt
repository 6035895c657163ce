package controly

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Saves the rewards from [text], one a line as "name = cost". A line without a cost costs
 * nothing; blank lines are dropped.
 */
fun setRewardText(store: Store, text: String) {
    val rewards = text.lines().map { it.trim() }.filter { it.isNotEmpty() }.map { line ->
        val cost = line.substringAfterLast('=', "").trim().toIntOrNull()
        val name = if (cost == null) line else line.substringBeforeLast('=').trim()
        Reward(UUID.randomUUID().toString(), name.take(80), (cost ?: 0).coerceAtLeast(0))
    }
    store.rewardsJson = JSONArray(rewards.map {
        JSONObject().put("id", it.id).put("name", it.name).put("cost", it.cost)
    }).toString()
}
