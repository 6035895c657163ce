/*
 * Holds the backup settings and the last attempt's outcome, and converts them to and from a
 * JSONObject with short keys. toJson and from use the same keys, so a saved state reads back
 * unchanged.
 */
package controly

import org.json.JSONObject

/**
 * The user's backup preferences and the outcome of the most recent backup attempt.
 */
data class BackupState(
    val auto: Boolean = true,
    val password: String = "",
    val lastTime: Long = 0,
    val lastTry: Long = 0,
    val lastMessage: String = "",
    val codeKept: Boolean = false,
    val lastRestore: Long = 0
) {
    fun toJson(): JSONObject = JSONObject()
        .put("a", auto).put("p", password)
        .put("lt", lastTime).put("ly", lastTry)
        .put("lm", lastMessage).put("k", codeKept).put("lr", lastRestore)

    companion object {
        // A null object, or any missing key, falls back to the constructor's defaults, so auto
        // stays true when "a" is absent.
        fun from(o: JSONObject?): BackupState {
            if (o == null) return BackupState()
            return BackupState(
                auto = o.optBoolean("a", true),
                password = o.optString("p"),
                lastTime = o.optLong("lt"),
                lastTry = o.optLong("ly"),
                lastMessage = o.optString("lm"),
                codeKept = o.optBoolean("k", false),
                lastRestore = o.optLong("lr")
            )
        }
    }
}
