/*
 * Builds random hex tokens and SHA-256 hex digests, and assembles the JSON object describing what
 * the phone remote can show and do. phoneShortcuts passes every item list through shortcutList,
 * which keeps only id and name, while users and favourites are mapped inline under their own caps.
 */
package controly

import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

/** Cryptographically-random lowercase-hex token of [bytes] bytes. */
internal fun randomHex(bytes: Int): String {
    // SecureRandom fills the array, so 16 bytes give a 32-character token.
    val b = ByteArray(bytes).also { SecureRandom().nextBytes(it) }
    // For a Byte, "%02x" prints the unsigned value (-1 prints "ff"), so each byte gives exactly
    // two characters.
    return b.joinToString("") { "%02x".format(it) }
}

/** Lowercase-hex SHA-256 of [text]. */
internal fun fingerprint(text: String): String {
    // Kotlin encodes the text as UTF-8; the 32-byte digest becomes 64 hex characters.
    val d = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
    return d.joinToString("") { "%02x".format(it) }
}

/** A stable id for a site: the first 12 characters of the lowercase-hex SHA-256 of the URL. */
fun phoneSiteId(url: String): String =
    MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
        .joinToString("") { "%02x".format(it) }.take(12)

/**
 * Every key is always written, with lists empty when nothing is given; "level" is fixed at 2 and
 * "pointer" at true.
 */
internal fun phoneShortcuts(
    kind: String, name: String, buttons: List<String>, typing: Boolean,
    screens: List<PhoneItem>, sites: List<PhoneItem>, channels: List<PhoneItem>,
    lights: List<PhoneItem>,
    asks: List<String> = emptyList(),
    inputs: List<PhoneItem> = emptyList(),
    mirror: Int = 0,
    users: List<PhoneUser> = emptyList(),
    favourites: List<PhoneFavourite> = emptyList(),
    locked: Boolean = false,
    recordings: Boolean = false,
): JSONObject = JSONObject()
    .put("kind", kind).put("name", name)
    .put("buttons", JSONArray(buttons)).put("typing", typing)
    .put("screens", shortcutList(screens))
    .put("sites", shortcutList(sites))
    .put("channels", shortcutList(channels))
    .put("lights", shortcutList(lights))
    .put("asks", JSONArray(asks))
    .put("inputs", shortcutList(inputs))
    .put("mirror", mirror)
    .put("level", 2)
    .put("locked", locked)
    .put("pointer", true)
    .put("recordings", recordings)
    // At most 30 users are sent.
    .put("users", JSONArray(users.take(30).map {
        // Each user keeps its id, name, icon, pin and current flag.
        JSONObject().put("id", it.id).put("name", it.name).put("icon", it.icon)
            .put("pin", it.pin).put("current", it.current)
    }))
    // At most 600 favourites are sent.
    .put("favourites", JSONArray(favourites.take(600).map {
        JSONObject().put("id", it.id).put("name", it.name).put("kind", it.kind)
    }))

/**
 * Order is kept, and items past the 200th are dropped.
 */
private fun shortcutList(items: List<PhoneItem>): JSONArray {
    // Each list is capped at 200 entries.
    return JSONArray(items.take(200).map { JSONObject().put("id", it.id).put("name", it.name) })
}
