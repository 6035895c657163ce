package controly

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each person's own spelling words, kept for the whole family in [Store.learnWordsJson] by profile
 * id, and the rounds each person finished, kept in [Store.learnScoresJson] the same way.
 */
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

    /** Counts one try at [word] for [profileId], right or not. */
    fun tried(store: Store, profileId: String, word: String, right: Boolean) {
        val all = runCatching { JSONObject(store.learnWordsJson) }.getOrDefault(JSONObject())
        val array = all.optJSONArray(profileId) ?: return
        (0 until array.length()).mapNotNull { array.optJSONObject(it) }.firstOrNull { it.optString("w") == word }?.let {
            it.put("n", it.optInt("n") + 1).put("c", it.optInt("c") + if (right) 1 else 0)
            store.learnWordsJson = all.toString()
        }
    }

    /** The rounds [profileId] finished, oldest first. */
    fun results(store: Store, profileId: String): List<LearnResult> = runCatching {
        val array = JSONObject(store.learnScoresJson).optJSONArray(profileId) ?: JSONArray()
        (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map {
            LearnResult(it.optString("d"), it.optString("g"), it.optInt("s"), it.optInt("r"))
        }
    }.getOrDefault(emptyList())

    /**
     * Keeps a finished round (the last 200 of each person) and puts its stars on the star chart
     * and in the day's activity. Returns the stars it earned.
     */
    fun finished(store: Store, profileId: String, game: LearnGame, score: Int, rounds: Int): Int {
        val result = LearnResult(LocalDate.now().toString(), game.name, score, rounds)
        val kept = (results(store, profileId) + result).takeLast(200)
        val all = runCatching { JSONObject(store.learnScoresJson) }.getOrDefault(JSONObject())
        all.put(profileId, JSONArray(kept.map { JSONObject().put("d", it.date).put("g", it.game).put("s", it.score).put("r", it.rounds) }))
        store.learnScoresJson = all.toString()
        val stars = result.stars
        if (stars > 0) {
            setStars(store, profileId, getStars(store, profileId) + stars)
            ActivityLog.stars(store, profileId, stars)
        }
        return stars
    }

    /** The last seven days of [profileId]'s rounds, oldest first, ending with today. */
    fun week(store: Store, profileId: String, today: LocalDate = LocalDate.now()): List<DayStars> {
        val byDay = results(store, profileId).groupBy { it.date }
        return (6 downTo 0).map { back ->
            val day = today.minusDays(back.toLong())
            val played = byDay[day.toString()].orEmpty()
            DayStars(day, played.sumOf { it.stars }, played.size)
        }
    }
}
