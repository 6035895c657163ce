package controly

import java.io.File
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

object Classics {

    // IDs are Project Gutenberg ebook numbers.
    val books = listOf(
        ClassicBook(2591, "Grimm's Fairy Tales", "The Brothers Grimm", "Hansel and Gretel, Rapunzel, the Frog Prince and more"),
        ClassicBook(1597, "Andersen's Fairy Tales", "Hans Christian Andersen", "The Little Mermaid, Thumbelina, the Ugly Duckling and more"),
        ClassicBook(7439, "English Fairy Tales", "Joseph Jacobs", "Jack and the Beanstalk, the Three Little Pigs and more"),
        ClassicBook(2781, "Just So Stories", "Rudyard Kipling", "How the Elephant got his Trunk, and other animal tales"),
        ClassicBook(11, "Alice's Adventures in Wonderland", "Lewis Carroll", "Down the rabbit hole, one chapter at a time"),
        ClassicBook(289, "The Wind in the Willows", "Kenneth Grahame", "Mole, Ratty, Badger and Toad on the river bank"),
        ClassicBook(16, "Peter Pan", "J. M. Barrie", "The boy who wouldn't grow up"),
        ClassicBook(236, "The Jungle Book", "Rudyard Kipling", "Mowgli, Baloo and Bagheera"),
    )

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    private fun cacheFile(folder: File, id: Int) = File(folder, "classics").apply { mkdirs() }.let { File(it, "$id.txt") }

    /** Download (and cache) a book's plain-text edition, then split it into readable tales. */
    suspend fun tales(folder: File, book: ClassicBook): List<ClassicTale> {
        val raw = download(folder, book.id)
        return withContext(Dispatchers.Default) { split(raw) }
    }

    private suspend fun download(folder: File, id: Int): String = withContext(Dispatchers.IO) {
        val cached = cacheFile(folder, id)
        // A cached copy of 5,000 characters or fewer is treated as unusable and downloaded again.
        // This is the same bar a fresh download must pass before it is written.
        if (cached.exists() && cached.length() > 5_000) return@withContext cached.readText()

        // Project Gutenberg serves the plain text a few different ways; try the common ones.
        val urls = listOf(
            "https://www.gutenberg.org/cache/epub/$id/pg$id.txt",
            "https://www.gutenberg.org/files/$id/$id-0.txt",
            "https://www.gutenberg.org/ebooks/$id.txt.utf-8",
        )
        for (url in urls) {
            try {
                http.newCall(Request.Builder().url(url).header("User-Agent", "ControlyTV").build())
                    .execute().use { r ->
                        if (r.isSuccessful) {
                            val body = r.body?.string().orEmpty()
                            if (body.length > 5_000) {
                                cached.writeText(body)
                                return@withContext body
                            }
                        }
                    }
            } catch (_: Exception) { /* try the next url */ }
        }
        // This is reached only after every URL failed, threw, or returned 5,000 characters or
        // fewer.
        throw StoryException("Couldn't download that book. Is this PC online?")
    }

    /** Slice a Gutenberg plain-text book into its individually-titled stories. */
    internal fun split(raw: String): List<ClassicTale> {
        // Removing `\r` lets CRLF files split into lines whose blank checks work.
        val lines = raw.replace("\r", "").lines()

        // Keep only the body between the Gutenberg START/END markers.
        val start = lines.indexOfFirst { it.startsWith("*** START OF") }
        val end = lines.indexOfFirst { it.startsWith("*** END OF") }
        // If a marker is missing, the body falls back to the start or end of the whole text.
        val body = lines.subList(if (start >= 0) start + 1 else 0, if (end >= 0) end else lines.size)

        // A title is a short, blank-line-framed line in ALL CAPS.
        fun isTitle(i: Int): String? {
            val line = body[i].trim()
            if (line.length !in 4..70) return null
            if (line.count { it.isLetter() } < 4) return null
            if (line != line.uppercase()) return null
            if (line.startsWith("[") || line.startsWith("*")) return null
            val afterBlank = body.getOrNull(i + 1)?.isBlank() == true
            // Line i-1 does not exist for the first line, so `!= false` counts it as blank. For
            // the last line, `afterBlank` comes out false, so a title can never sit on the final
            // line.
            val beforeBlank = body.getOrNull(i - 1)?.isBlank() != false
            return if (afterBlank && beforeBlank) line else null
        }

        val headings = (0 until body.size).mapNotNull { i -> isTitle(i)?.let { i to it } }

        val tales = headings.mapIndexedNotNull { idx, (from, title) ->
            val to = if (idx + 1 < headings.size) headings[idx + 1].first else body.size
            // Text runs from the line after a heading up to the next heading. Anything before the
            // first heading is never part of a tale.
            val text = clean(body.subList(from + 1, to).joinToString("\n"))
            // Keep only sections of a reasonable length.
            val words = text.split(Regex("\\s+")).size
            // Sections outside this word range are dropped and don't appear in the result at all.
            if (words !in 350..40_000) null
            else ClassicTale(title.lowercase().split(' ').joinToString(" ") { w -> w.replaceFirstChar { it.uppercase() } }.trim(), text)
        }

        // No chapters found? Offer the whole book as a single read-aloud.
        if (tales.isEmpty()) {
            val text = clean(body.joinToString("\n"))
            // If no tale qualifies and the cleaned body is 800 characters or fewer, the result is
            // an empty list.
            if (text.length > 800) return listOf(ClassicTale("The whole book", text))
        }
        return tales
    }

    /** Turn the Gutenberg text into clean paragraphs. */
    private fun clean(text: String): String {
        return text
            .split(Regex("\n\\s*\n"))                         // paragraphs separated by blank lines
            .map { it.replace(Regex("\\s+"), " ").replace("_", "").trim() }   // unwrap, drop emphasis marks
            .filter { it.isNotBlank() && !it.startsWith("[Illustration") && !it.startsWith("[Footnote") }
            .joinToString("\n\n")
    }

    // ---- Turning a tale into playable pages ----

    /** Roughly how many words to show per page. */
    private const val PAGE_WORDS = 75

    /**
     * Turn a tale's original text into episodes — each a titled chapter of readable pages.
     *  - words are the real, original sentences (nothing paraphrased or simplified),
     *  - pages are filled sentence by sentence up to about [PAGE_WORDS] words, keeping paragraph breaks,
     *  - and the tale is cut into chapters of about 55 pages each.
     */
    fun toStories(book: ClassicBook, tale: ClassicTale): List<Story> {
        val sentenceRe = Regex("[^.!?]+[.!?\"\u201d\u2019']*\\s*")
        // Paragraph breaks become a standalone ¶ token so that sentence splitting sees one line.
        // Pages turn it back into blank lines afterwards.
        val sentences = sentenceRe.findAll(tale.text.replace("\n\n", " \u00b6 "))
            .map { it.value.trim() }.filter { it.isNotEmpty() }.toList()

        val pages = mutableListOf<String>()
        val current = StringBuilder()
        var words = 0
        for (s in sentences) {
            val w = s.split(' ').size
            // The `words > 0` check means a page is never emitted empty. A single sentence over 75
            // words still gets a page to itself.
            if (words > 0 && words + w > PAGE_WORDS) {
                pages += current.toString().replace(" \u00b6 ", "\n\n").replace("\u00b6", "").trim()
                current.clear(); words = 0
            }
            current.append(s).append(' ')
            words += w
        }
        if (current.isNotBlank()) pages += current.toString().replace(" \u00b6 ", "\n\n").replace("\u00b6", "").trim()

        // Slice the tale into chapters (episodes)…
        val perPart = 55
        val chunks = pages.chunked(perPart)
        // …folding a tiny tail into the last chapter so we never end on a stub.
        val parts = if (chunks.size > 1 && chunks.last().size < 12) {
            // Example: 115 pages chunk into 55, 55 and 5. The 5 are merged into the previous
            // chunk, giving parts of 55 and 60.
            chunks.dropLast(2) + listOf(chunks[chunks.size - 2] + chunks.last())
        } else chunks

        return parts.mapIndexed { i, part ->
            val title = if (parts.size > 1) "${tale.title} (part ${i + 1})" else tale.title
            Story(
                id = "classic_${book.id}_${tale.title.hashCode().toUInt()}_$i",
                title = title,
                blurb = "${book.title} by ${book.author}",
                source = "classic",
                pages = part.mapIndexed { n, t -> StoryPage(t, guessScene(t, n + i)) },
            )
        }
    }
}
