/*
 * Keeps up to fifty outside sign-in attempts as a JSON array text in the store; record raises a
 * notification and an alert mail, then rewrites that text.
 */
package controly

import org.json.JSONArray
import org.json.JSONObject

/**
 * The most recent outside sign-in attempts, newest first, kept as JSON in the store.
 */
object SignIns {
    private const val MOST = 50

    /**
     * Any parse failure gives an empty list.
     */
    fun list(store: Store): List<SignIn> = runCatching {
        val a = JSONArray(store.signInsText)
        (0 until a.length()).map { a.getJSONObject(it) }.map {
            SignIn(it.getLong("t"), it.optString("ip"), it.optBoolean("ok"), it.optString("n"))
        }
    }.getOrDefault(emptyList())

    fun record(store: Store, ip: String, ok: Boolean, note: String, now: Long = System.currentTimeMillis()) {
        Notifications.add("🔐 Outside sign-in: $note", ok)
        AlertMail.signIn(store, ip, ok, note, now)
        // The new attempt goes in front, so take(MOST) drops the oldest: with 50 already kept, the
        // 51st is cut.
        val kept = (listOf(SignIn(now, ip, ok, note)) + list(store)).take(MOST)
        store.signInsText = JSONArray(kept.map {
            JSONObject().put("t", it.time).put("ip", it.ip).put("ok", it.ok).put("n", it.note)
        }).toString()
    }
}
