/*
 * Writes an AI bedtime story over several calls. outline asks the model for a title, a blurb and
 * chapter summaries, and returns a Story with no pages. Each call to nextChapter sends that plan
 * and the end of the text so far, then appends the new pages and moves chaptersDone on by one.
 * Calls must go one after another, each passing the Story the last call returned. Every reply goes
 * through json, and picture words go through scene, so unknown words fall back or are dropped.
 */
package controly

import org.json.JSONObject

/**
 * AI-written bedtime stories, generated bit by bit.
 *
 * A story is written in two passes. First an outline of parts is planned, then each
 * part is written in full (8 pages) when it's needed, so a whole bedtime story
 * never has to fit into a single model reply.
 */
object StoryWriter {

    /**
     * Only the number asked for in the prompt; outline stores however many summaries come back
     * (three or more), so story.chapters can differ from this.
     */
    const val CHAPTERS = 6
    private const val PAGES_PER_CHAPTER = 8

    private const val SYSTEM =
        "You are a gentle, warm children's bedtime storyteller writing in British English. " +
        "Everything is safe, kind and calming, with no scary or violent moments. " +
        "The story gets slower and sleepier towards the end. " +
        "The text is read aloud, so use plain sentences with no markdown, no lists and no emoji. " +
        "Always reply with one JSON object and nothing else."

    /**
     * Built once when the object loads, from the same word lists that scene checks replies against
     * afterwards.
     */
    private val VOCAB =
        "place is one of ${StoryPlaces.joinToString()}; " +
        "time is one of ${StoryTimes.joinToString()}; " +
        "who is up to three of ${StoryWho.joinToString()}; " +
        "extras is up to three of ${StoryExtras.joinToString()}"

    /** Pull the first JSON object out of a model reply (it may add stray words around it). */
    private fun json(text: String): JSONObject {
        // The first '{' to the last '}' spans the outermost object, so "Here you go: {...} Sleep
        // well" still gives just the braced part.
        val start = text.indexOf('{'); val end = text.lastIndexOf('}')
        if (start < 0 || end <= start) throw AiException("The storyteller's answer couldn't be read. Please try again.")
        return try { JSONObject(text.substring(start, end + 1)) }
               catch (_: Exception) { throw AiException("The storyteller's answer couldn't be read. Please try again.") }
    }

    /**
     * Lowercases and trims before matching, so " Forest " matches "forest" if that word is listed;
     * anything unlisted or missing gives the fallback.
     */
    private fun pick(value: String, from: List<String>, fallback: String) =
        value.lowercase().trim().let { if (it in from) it else fallback }

    /**
     * who and extras keep only listed words, in the model's order, cut to three each.
     */
    private fun scene(o: JSONObject) = Scene(
        place = pick(o.optString("place"), StoryPlaces, "meadow"),
        time = pick(o.optString("time"), StoryTimes, "day"),
        who = strings(o.optJSONArray("who")).map { it.lowercase().trim() }.filter { it in StoryWho }.take(3),
        extras = strings(o.optJSONArray("extras")).map { it.lowercase().trim() }.filter { it in StoryExtras }.take(3),
    )

    /** Plan the whole story: a title, a one-line blurb and [CHAPTERS] short chapter summaries. */
    suspend fun outline(cfg: AiConfig, theme: String, hero: String, kind: String, id: String): Story {
        val prompt =
            "Plan a bedtime story for a young child about: $theme. The main character is $hero the $kind. " +
            "Reply as {\"title\":\"...\",\"blurb\":\"one sentence\",\"chapters\":[$CHAPTERS short summaries, " +
            "one for each part of the story, the last ending with everyone falling peacefully asleep]}."
        val o = json(AiClient.ask(cfg.provider, cfg.model, cfg.apiKey,
            listOf(AiTurn(fromUser = true, text = prompt)), SYSTEM, maxTokens = 1500))
        val chapters = strings(o.optJSONArray("chapters")).filter { it.isNotBlank() }
        // Fewer than three non-blank summaries is treated as a failed plan rather than a short
        // story.
        if (chapters.size < 3) throw AiException("The storyteller didn't plan the story. Please try again.")
        return Story(
            id = id,
            title = o.optString("title", "A Bedtime Story").trim(),
            blurb = o.optString("blurb").trim(),
            source = "ai",
            pages = emptyList(),
            chapters = chapters.size,
            chaptersDone = 0,
            outline = chapters,
            hero = "$hero the $kind",
        )
    }

    /** Write the next chapter of an existing story and append its pages. */
    suspend fun nextChapter(cfg: AiConfig, story: Story): Story {
        val n = story.chaptersDone                       // chapters already written
        // True when this call writes the final planned part; for example, with 6 chapters and 5
        // done, 5 + 1 >= 6 asks for the sleepy ending.
        val last = n + 1 >= story.chapters
        // The text of the last two pages is quoted so the new part carries on from them; for the
        // first part it is blank and the sentence is left out.
        val recent = story.pages.takeLast(2).joinToString(" ") { it.text }
        val prompt =
            "We are writing the bedtime story \"${story.title}\" about ${story.hero}. " +
            "The plan, part by part: ${story.outline.mapIndexed { i, s -> "${i + 1}. $s" }.joinToString(" ")} " +
            (if (recent.isNotBlank()) "The story so far ended with: \"$recent\" " else "") +
            "Now write part ${n + 1} of ${story.chapters} in full. Write exactly $PAGES_PER_CHAPTER pages of about 80 words each, " +
            "in a slow, soothing, storybook voice with lots of gentle detail and a little dialogue. " +
            (if (last) "This is the last part: end with everyone peacefully asleep and a soft goodnight. " else "") +
            "Reply as {\"pages\":[{\"text\":\"...\",\"place\":\"..\",\"time\":\"..\",\"who\":[..],\"extras\":[..]}]} " +
            "where each page's picture is described using only these words: $VOCAB."
        val o = json(AiClient.ask(cfg.provider, cfg.model, cfg.apiKey,
            listOf(AiTurn(fromUser = true, text = prompt)), SYSTEM, maxTokens = 4500))
        val arr = o.optJSONArray("pages") ?: throw AiException("The storyteller sent no pages. Please try again.")
        // Pages with blank text are dropped, so a chapter can end up with fewer than eight pages.
        val pages = (0 until arr.length()).map { arr.getJSONObject(it) }
            .filter { it.optString("text").isNotBlank() }
            .map { StoryPage(it.getString("text").trim(), scene(it)) }
        if (pages.isEmpty()) throw AiException("The storyteller sent no pages. Please try again.")
        // Returns a new Story; chaptersDone goes up by one however many pages arrived.
        return story.copy(pages = story.pages + pages, chaptersDone = n + 1)
    }
}
