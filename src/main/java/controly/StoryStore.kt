/*
 * Stores each Story as JSON in a "stories" subfolder made on demand; all() skips files that fail
 * to parse.
 */
package controly

import java.io.File
import org.json.JSONObject

class StoryStore(private val folder: File) {
    private fun dir() = File(folder, "stories").apply { mkdirs() }
    /**
     * Keeps only letters, digits, "_" and "-", up to 80 characters, so "a/b" and "ab" share
     * "ab.json"; an empty result becomes "story".
     */
    private fun file(id: String) =
        File(dir(), id.replace(Regex("[^A-Za-z0-9_-]"), "").take(80).ifEmpty { "story" } + ".json")
    // Newest first; the stable second sort then moves favourites to the top.
    fun all(): List<Story> =
        (dir().listFiles { f -> f.extension == "json" } ?: emptyArray())
            .sortedByDescending { it.lastModified() }
            .mapNotNull { f ->
                runCatching { storyFromJson(JSONObject(f.readText())) }.getOrNull()
            }
            .sortedByDescending { it.favourite }
    /**
     * Overwrites any file with the same cleaned id.
     */
    fun save(story: Story) { file(story.id).writeText(story.toJson().toString()) }
    fun delete(id: String) { file(id).delete() }
}
