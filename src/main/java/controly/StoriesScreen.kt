/*
 * Picks what the Stories section shows from the state in `model.stories`. An open story wins;
 * otherwise `mode` chooses the story maker, the book list, one book's tales, or the library shelf.
 * Each path opens a story by setting `stories.reading`, which switches the screen to
 * `StoryReader`. While it is shown, the reader takes the remote's page and play keys through
 * `stories.keys` and clears them when it leaves. Stories made up or split from books are saved to
 * `model.store.stories` before they open, so the shelf lists them too.
 */
package controly

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * The Stories section: the library of saved stories, making one up with the AI chapter by
 * chapter, the classic books and their tales, and the open story with its scene, read aloud.
 */
@Composable
fun StoriesScreen(model: AppModel) {
    val stories = model.stories
    val reading = stories.reading
    val mode = stories.mode
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The breadcrumb's second part. A null drops out when joined below; in Tales mode with no
        // book, only the section title shows.
        val where = when {
            reading != null -> reading.title
            mode == StoryMode.Create -> "Make up a story"
            mode == StoryMode.Books -> "Classic books"
            mode == StoryMode.Tales -> stories.book?.title
            else -> null
        }
        Text(listOfNotNull(Section.Stories.title, where).joinToString("  ›  "), color = Skin.heading, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        when {
            // `key` on the story id gives each story fresh remembered state, so the page, the
            // reading-aloud flag and the status don't carry over from the last one.
            reading != null -> key(reading.id) { StoryReader(model, reading) }
            mode == StoryMode.Create -> CreateStory(model)
            // The book is set before the mode, so the Tales branch finds it.
            mode == StoryMode.Books -> Classics.books.forEach { book ->
                SettingRow("📖  " + book.title, book.author, Modifier.width(720.dp), book.blurb) { stories.book = book; stories.mode = StoryMode.Tales }
            }
            // `key` on the book id restarts `BookTales`' loading state for each book.
            mode == StoryMode.Tales -> stories.book?.let { key(it.id) { BookTales(model, it) } }
            else -> {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    ActionButton("✨  Make up a story") { stories.mode = StoryMode.Create }
                    ActionButton("📚  Classic books") { stories.mode = StoryMode.Books }
                }
                // `remember(reading)` reloads the shelf whenever `reading` changes, for example
                // after a story is closed or deleted, and otherwise reuses it across
                // recompositions.
                val shelf = remember(reading) { model.store.stories.all() }
                if (shelf.isEmpty()) Text("No stories yet: make one up, or open a classic book.", color = Skin.soft, fontSize = 18.sp)
                shelf.forEach { story ->
                    val progress = if (story.complete) "" else "  ·  chapter ${story.chaptersDone} of ${story.chapters}"
                    SettingRow((if (story.favourite) "★  " else "") + story.title, "${story.minutes} min", Modifier.width(720.dp), story.blurb + progress) {
                        stories.reading = story
                    }
                }
            }
        }
    }
}

/** Making up a story: what it is about and who its hero is; the AI plans it, then writes its first chapter. */
@Composable
private fun CreateStory(model: AppModel) {
    var theme by remember { mutableStateOf("") }
    var hero by remember { mutableStateOf("") }
    var kind by remember { mutableStateOf(StoryWho.first()) }
    var status by remember { mutableStateOf("") }
    // `busy` disables the button while the AI works, so a second press can't start a second story.
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val row = Modifier.width(640.dp)
    TextEntry(theme, { theme = it.take(120) }, "What is the story about?", row)
    TextEntry(hero, { hero = it.take(30) }, "The hero's name", row)
    SettingRow("The hero is a", kind, row) { kind = StoryWho.cycle(kind) }
    ActionButton("✨  Write it", enabled = !busy) {
        val cfg = model.store.aiConfig
        when {
            cfg == null -> status = "Add a key for the AI in Settings › Ask AI first."
            theme.isBlank() || hero.isBlank() -> status = "Say what the story is about and who the hero is."
            else -> scope.launch {
                busy = true
                status = "Planning the story…"
                try {
                    // The outline comes first and sets the chapter count; only chapter 1 is
                    // written now.
                    val plan = StoryWriter.outline(cfg, theme.trim(), hero.trim(), kind, newId())
                    status = "Writing chapter 1 of ${plan.chapters}…"
                    val story = StoryWriter.nextChapter(cfg, plan)
                    // The story is saved before it opens, and the mode goes back to Library so
                    // closing the reader lands on the shelf.
                    model.store.stories.save(story)
                    model.stories.mode = StoryMode.Library
                    model.stories.reading = story
                } catch (e: AiException) {
                    status = e.message ?: ""
                }
                busy = false
            }
        }
    }
    if (status.isNotEmpty()) Text(status, color = Skin.accent, fontSize = 18.sp)
}

/** A classic book's tales, once it is downloaded and split; a tale opens as a story of its own. */
@Composable
private fun BookTales(model: AppModel, book: ClassicBook) {
    var tales by remember { mutableStateOf<List<ClassicTale>?>(null) }
    var problem by remember { mutableStateOf("") }
    // Keyed on the book; `tales` stays null while loading, and that null is what shows "Opening
    // the book…".
    LaunchedEffect(book) {
        try {
            tales = Classics.tales(model.store.folder, book)
        } catch (e: StoryException) {
            problem = e.message ?: ""
        }
    }
    val found = tales
    when {
        problem.isNotEmpty() -> Text(problem, color = Skin.accent, fontSize = 18.sp)
        found == null -> Text("Opening the book…", color = Skin.soft, fontSize = 18.sp)
        else -> found.forEach { tale ->
            SettingRow(tale.title, "${tale.minutes} min", Modifier.width(720.dp)) {
                // One tale can become several stories; all are saved and the first opens. An empty
                // list leaves `reading` null.
                val parts = Classics.toStories(book, tale)
                parts.forEach(model.store.stories::save)
                model.stories.reading = parts.firstOrNull()
            }
        }
    }
}

/**
 * The open story, a page at a time over its scene: a cover, its pages and, once it is complete,
 * an end page. Read aloud turns the pages as it goes. A story the AI hasn't finished has its next
 * chapter written from the last page.
 */
@Composable
private fun StoryReader(model: AppModel, story: Story) {
    val store = model.store
    // A local copy, so a favourite or a new chapter redraws here at once; each change is also
    // saved to the store.
    var shown by remember { mutableStateOf(story) }
    // The cover, one page per story page, and an end page only when the story is complete. A
    // complete story with 3 pages gives 5 entries; an unfinished one gives 4. Without pages, the
    // cover uses a default `Scene`.
    val pages = listOf(SpreadPage(shown.title, shown.pages.firstOrNull()?.scene ?: Scene(), "${shown.title}. ${shown.blurb}", cover = true)) +
        shown.pages.map { SpreadPage(it.text, it.scene, it.text) } +
        (if (shown.complete) listOf(SpreadPage("The End", shown.pages.lastOrNull()?.scene ?: Scene(time = "night"), "The end. Goodnight.", end = true)) else emptyList())
    var at by remember { mutableStateOf(0) }
    var aloud by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // One speaker per open story, handed to `SpeakerDisposable` when the reader leaves.
    val speaker = remember { Speaker(rate = -1) }
    DisposableEffect(speaker) { SpeakerDisposable(speaker) }
    // The cover is always there, so the range is never empty; `coerceIn` keeps a stale index
    // inside it.
    val page = pages[at.coerceIn(pages.indices)]
    // Rerun on every page or aloud change. When a page finishes being spoken, the callback moves
    // `at` on, which reruns this effect to read the next page. The last page turns reading off,
    // and off stops the speaker.
    LaunchedEffect(at, aloud) {
        if (aloud) speaker.speak(page.spoken) { if (at < pages.size - 1) at++ else aloud = false } else speaker.stop()
    }
    // The remote's page and play keys work wherever the highlight is.
    DisposableEffect(model.stories, pages.size) {
        model.stories.keys = { e ->
            if (e.type != KeyEventType.KeyDown) false else when (e.key) {
                Key.PageDown, Key.MediaNext, Key.MediaFastForward -> { at = (at + 1).coerceAtMost(pages.size - 1); true }
                Key.PageUp, Key.MediaPrevious, Key.MediaRewind -> { at = (at - 1).coerceAtLeast(0); true }
                Key.MediaPlayPause -> { aloud = !aloud; true }
                else -> false
            }
        }
        onDispose { model.stories.keys = null }
    }
    val first = remember { FocusRequester() }
    // Puts the highlight on ▶ at first; `runCatching` swallows the failure if the requester isn't
    // attached yet.
    LaunchedEffect(Unit) { runCatching { first.requestFocus() } }
    SceneArt(page.scene, Modifier.fillMaxWidth().height(340.dp))
    Text(page.text, color = Skin.ink, fontSize = if (page.cover || page.end) 40.sp else 22.sp, fontWeight = if (page.cover || page.end) FontWeight.Bold else FontWeight.Normal)
    if (page.cover && shown.blurb.isNotEmpty()) Text(shown.blurb, color = Skin.soft, fontSize = 20.sp)
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        ActionButton("◀", enabled = at > 0) { at-- }
        ActionButton("▶", Modifier.focusRequester(first), enabled = at < pages.size - 1) { at++ }
        ActionButton(if (aloud) "⏹  Stop reading" else "🔊  Read aloud") { aloud = !aloud }
        ActionButton(if (shown.favourite) "★  Favourite" else "☆  Favourite") {
            shown = shown.copy(favourite = !shown.favourite).also(store.stories::save)
        }
        // Offered only on the last page of an unfinished story.
        if (!shown.complete && at == pages.size - 1) ActionButton("✍  Write chapter ${shown.chaptersDone + 1}", enabled = !busy) {
            val cfg = store.aiConfig
            if (cfg == null) status = "Add a key for the AI in Settings › Ask AI first."
            else scope.launch {
                busy = true
                status = "Writing chapter ${shown.chaptersDone + 1} of ${shown.chapters}…"
                try {
                    // The new chapter is saved, then `at++` moves onto the first page after the
                    // old last page.
                    shown = StoryWriter.nextChapter(cfg, shown).also(store.stories::save)
                    status = ""
                    at++
                } catch (e: AiException) {
                    status = e.message ?: ""
                }
                busy = false
            }
        }
        ActionButton("Delete") {
            model.menu("Delete ${shown.title}?", "Delete" to {
                // Clearing `reading` returns `StoriesScreen` to whatever mode is set.
                store.stories.delete(shown.id)
                model.stories.reading = null
            })
        }
    }
    // For example, "Page 1 of 5  ·  chapter 2 of 4" for an unfinished story; a complete one shows
    // just the page count.
    Text("Page ${at + 1} of ${pages.size}" + if (shown.complete) "" else "  ·  chapter ${shown.chaptersDone} of ${shown.chapters}", color = Skin.soft, fontSize = 15.sp)
    if (status.isNotEmpty()) Text(status, color = Skin.accent, fontSize = 18.sp)
}
