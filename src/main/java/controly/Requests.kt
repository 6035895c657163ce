/*
 * Keeps children's requests for more time as a JSON array under "requests" in the store. Every
 * change reads the whole list through pending and rewrites it through save; ask appends one, and
 * decide removes one and grants its minutes if approved.
 */
package controly

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object Requests {

    const val MINUTES = 15

    /**
     * Any exception while reading or parsing gives an empty list, so one malformed entry hides
     * every request.
     */
    fun pending(store: Store): List<TimeRequest> = try {
        val array = JSONArray(store.saved("requests"))
        (0 until array.length()).map {
            val o = array.getJSONObject(it)
            TimeRequest(o.getString("i"), o.getString("p"), o.optString("n"), o.optInt("m", MINUTES), o.optLong("a"))
        }
    } catch (_: Throwable) { emptyList() }

    private fun save(store: Store, list: List<TimeRequest>) {
        store.putData("requests", JSONArray(list.map {
            JSONObject().put("i", it.id).put("p", it.profileId).put("n", it.name)
                .put("m", it.minutes).put("a", it.at)
        }).toString())
    }

    /** The child asks for more time. One open request per child at a time. */
    fun ask(store: Store, profile: Profile): Boolean {
        val list = pending(store)
        // Refuses without saving while this profile already has a request.
        if (list.any { it.profileId == profile.id }) return false
        save(store, list + TimeRequest(UUID.randomUUID().toString(), profile.id, profile.name, MINUTES, System.currentTimeMillis()))
        Notifications.add("🙋 ${profile.name} is asking for $MINUTES more minutes. Answer under Approvals.", false)
        return true
    }

    fun decide(store: Store, id: String, approve: Boolean): Boolean {
        val list = pending(store)
        val request = list.firstOrNull { it.id == id } ?: return false
        // Removed before granting, so a second decide for the same id returns false and grants
        // nothing.
        save(store, list - request)
        if (approve) {
            store.grantTime(request.profileId, request.minutes)
            Notifications.add("✅ ${request.name} was given ${request.minutes} more minutes", true)
        } else {
            Notifications.add("✖ ${request.name}'s request for more time was turned down", false)
        }
        return true
    }
}
