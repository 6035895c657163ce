package controly

import org.json.JSONObject

/** Saved JSON text as an object; blank or broken text gives an empty one, so callers start fresh. */
fun savedObject(text: String): JSONObject =
    runCatching { JSONObject(text) }.getOrElse { JSONObject() }
