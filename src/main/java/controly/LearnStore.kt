package controly

import org.json.JSONArray
import org.json.JSONObject

/** Each person's own spelling words, kept for the whole family in [Store.learnWordsJson] by profile id. */
object LearnStore {
    fun words(store: Store, profileId: String): List<LearnWord> = runCatching {
        val array = JSONObject(store.learnWordsJson).optJSONArray(profileId) ?: JSONArray()
        (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map {
            LearnWord(it.optString("w"), it.optInt("c"), it.optInt("n"))
        }.filter { it.word.isNotEmpty() }
    }.getOrDefault(emptyList())

    /**
     * Sets the words of [profileId]: letters only, lowercase, at most 40 of them. A word that
     * stays keeps its score.
     */
    fun setWords(store: Store, profileId: String, words: List<String>) {
        val old = words(store, profileId)
        val kept = words.map { it.trim().lowercase() }.filter { it.isNotEmpty() && it.all(Char::isLetter) }
            .distinct().take(40).map { w -> old.firstOrNull { it.word == w } ?: LearnWord(w) }
        val all = runCatching { JSONObject(store.learnWordsJson) }.getOrDefault(JSONObject())
        all.put(profileId, JSONArray(kept.map { JSONObject().put("w", it.word).put("c", it.correct).put("n", it.total) }))
        store.learnWordsJson = all.toString()
    }
}
