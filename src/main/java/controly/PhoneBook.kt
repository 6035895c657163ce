package controly

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * The phones paired with this PC, saved as JSON through [read] and [write]. Only a print of
 * each phone's key is kept. A phone paired under an older main PIN ([pinMark]) no longer
 * counts, so changing the PIN unpairs every phone.
 */
class PhoneBook(
    private val read: () -> String,
    private val write: (String) -> Unit,
    private val pinMark: () -> String,
) {
    /** Every phone still paired. */
    fun all(): List<PairedPhone> {
        val mark = pinMark()
        return stored().filter { it.pinMark == mark }
    }

    /** The paired phone holding [key], marked as used now; null when none is. */
    fun find(key: String): PairedPhone? {
        if (key.isEmpty()) return null
        val print = fingerprint(key)
        val phone = all().firstOrNull { MessageDigest.isEqual(it.keyPrint.toByteArray(), print.toByteArray()) }
            ?: return null
        val used = phone.copy(lastUsed = System.currentTimeMillis())
        save(stored().map { if (it.id == phone.id) used else it })
        return used
    }

    fun has(id: String): Boolean = all().any { it.id == id }

    /** Pairs a phone called [name]; the key it gets back is shown only this once. */
    fun add(name: String): String {
        val key = randomHex(32)
        val now = System.currentTimeMillis()
        // Phones from an older PIN are dropped while saving.
        save(all() + PairedPhone(randomHex(8), cleanName(name), fingerprint(key), pinMark(), now, now))
        return key
    }

    fun remove(id: String) = save(all().filterNot { it.id == id })

    private fun stored(): List<PairedPhone> = runCatching {
        val array = JSONArray(read().ifBlank { "[]" })
        (0 until array.length()).map { array.getJSONObject(it) }.map {
            PairedPhone(it.getString("id"), it.optString("name"), it.getString("key"),
                it.optString("pin"), it.optLong("added"), it.optLong("used"))
        }
    }.getOrDefault(emptyList())

    private fun save(phones: List<PairedPhone>) = write(JSONArray(phones.map {
        JSONObject().put("id", it.id).put("name", it.name).put("key", it.keyPrint)
            .put("pin", it.pinMark).put("added", it.added).put("used", it.lastUsed)
    }).toString())

    companion object {
        /** A phone's name as shown: no control characters, at most 40 long, "Phone" if blank. */
        fun cleanName(name: String): String =
            name.filter { !it.isISOControl() }.trim().take(40).ifBlank { "Phone" }
    }
}
