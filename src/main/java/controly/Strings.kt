package controly

import org.json.JSONArray

// Function form of [JSONArray.strings], as the story writer and weekly report call it.
internal fun strings(array: JSONArray?): List<String> = array.strings()
