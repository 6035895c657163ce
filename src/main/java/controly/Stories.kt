/*
 * Converts a Story to and from an org.json object, where storyFromJson reads back the keys
 * Story.toJson writes. Pages are flattened, each one object whose keys "t", "p", "m", "w" and "x"
 * hold its text and scene parts.
 */
package controly

import org.json.JSONArray
import org.json.JSONObject

/** Reads a story from JSON, its pages, text and scenes included. */
internal fun storyFromJson(o: JSONObject): Story {
    // Only "id" is required, since getString throws a JSONException when it is absent. Other keys
    // fall back to defaults: blank strings, source "ai", chapters and done 1, fav false, and no
    // pages when "pages" is missing.
    return Story(
        id = o.getString("id"),
        title = o.optString("title"),
        blurb = o.optString("blurb"),
        source = o.optString("source", "ai"),
        pages = o.optJSONArray("pages")
            .let { arr ->
                if (arr == null) emptyList()
                else (0 until arr.length()).map { i ->
                    val p = arr.getJSONObject(i)
                    // A page lacking "p" or "m" gets the place "meadow" or the time "day".
                    StoryPage(
                        text = p.optString("t"),
                        scene = Scene(
                            place = p.optString("p", "meadow"),
                            time = p.optString("m", "day"),
                            who = p.optJSONArray("w").strings(),
                            extras = p.optJSONArray("x").strings(),
                        ),
                    )
                }
            },
        chapters = o.optInt("chapters", 1),
        chaptersDone = o.optInt("done", 1),
        outline = o.optJSONArray("outline").strings(),
        hero = o.optString("hero"),
        favourite = o.optBoolean("fav"),
    )
}

/** Serialises a story to JSON, in the form [storyFromJson] reads. */
internal fun Story.toJson(): JSONObject =
    JSONObject()
        .put("id", id)
        .put("title", title)
        .put("blurb", blurb)
        .put("source", source)
        .put("chapters", chapters)
        .put("done", chaptersDone)
        .put("hero", hero)
        .put("fav", favourite)
        .put("outline", JSONArray(outline))
        .put("pages", JSONArray(pages.map { p ->
            JSONObject()
                .put("t", p.text)
                .put("p", p.scene.place)
                .put("m", p.scene.time)
                .put("w", JSONArray(p.scene.who))
                .put("x", JSONArray(p.scene.extras))
        }))
