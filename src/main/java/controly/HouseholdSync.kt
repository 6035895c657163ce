/*
 * Merges each profile's Continue Watching items, watched keys and resume positions with a
 * household document shared online under a name built from the sync code. run reads the code on
 * the Swing event thread, fetches the shared document, runs merge on that thread, then uploads the
 * result. merge writes the merged values back into the store for each profile and returns the
 * updated document for upload.
 */
package controly

import javax.swing.SwingUtilities

import org.json.JSONArray
import org.json.JSONObject

object HouseholdSync {
    /**
     * Keeps only lowercase letters and digits, capped at 30 characters, so " Ab-12 " becomes
     * "ab12".
     */
    fun clean(code: String): String = code.trim().lowercase().replace(Regex("[^a-z0-9]"), "").take(30)

    private fun <T> onScreen(block: () -> T): T {
        if (SwingUtilities.isEventDispatchThread()) return block()
        var result: Result<T>? = null
        // runCatching carries any exception out of the event thread so getOrThrow rethrows it to
        // the caller.
        SwingUtilities.invokeAndWait { result = runCatching(block) }
        return result!!.getOrThrow()
    }

    fun merge(store: Store, remote: JSONObject): JSONObject {
        val remoteProfiles = remote.optJSONObject("profiles") ?: JSONObject()
        for (profile in store.profiles) {
            // Profiles are matched across devices by trimmed lowercase name, and blank names are
            // skipped.
            val key = profile.name.trim().lowercase()
            if (key.isEmpty()) continue
            val entry = remoteProfiles.optJSONObject(key)

            val watched = (saved(store, profile.mergeName("watched_keys")).split('\n').filter { it.isNotBlank() } +
                entry?.optJSONArray("watched").strings()).toSet()

            val remoteItems = entry?.optJSONArray("items") ?: JSONArray()
            // Both sides are pooled, watched items dropped, the newest item kept per series (or
            // per key when series is empty), newest first, at most 20.
            val merged = (continueFrom(remoteItems.toString()) +
                continueFrom(saved(store, profile.mergeName("continue_items"))))
                .filter { it.key !in watched }
                .groupBy { it.series.ifEmpty { it.key } }
                .map { (_, group) -> group.maxBy { it.time } }
                .sortedByDescending { it.time }
                .take(20)
            val itemsOut = continueTo(merged)
            store.putData(profile.mergeName("continue_items"), itemsOut.toString())
            store.putData(profile.mergeName("watched_keys"), watched.joinToString("\n"))

            val resume = savedObject(saved(store, profile.mergeName("resume_positions")))
            for (item in merged) {
                val existing = resume.optJSONArray(item.key)
                // Index 2 of a resume entry is its time, so an entry is only replaced by a newer
                // item.
                if (item.time > (existing?.optLong(2) ?: 0L)) {
                    resume.put(item.key, JSONArray().put(item.positionMs).put(item.durationMs).put(item.time))
                }
            }
            store.putData(profile.mergeName("resume_positions"), resume.toString())

            remoteProfiles.put(key, JSONObject()
                .put("items", JSONArray(itemsOut))
                .put("watched", JSONArray(watched.toList().takeLast(400))))
        }
        return JSONObject().put("profiles", remoteProfiles)
            .put("at", java.lang.System.currentTimeMillis())
    }

    fun run(store: Store): String? {
        val code = clean(onScreen { store.prefs.syncCode })
        if (code.isEmpty() || !Licence.core.licensed || !Restore.canUseCodes) return null
        return try {
            val name = "sync-$code"
            val existing = try {
                OnlineBackup.shared(name)
            } catch (error: RestoreException) {
                // A missing shared backup is treated as an empty document on first sync.
                if (error.message?.contains("no backup", ignoreCase = true) != true) throw error
                ""
            }
            val merged = onScreen { merge(store, savedObject(existing)) }
            OnlineBackup.shared(name, merged.toString(), "Household sync ($code)")
            "Continue Watching is up to date."
        } catch (error: RestoreException) {
            error.message
        }
    }

    private fun Profile.mergeName(base: String) = "${base}_$id"
}
