/*
 * Checks rules that need no server or player: saved places and finishing in the Store, episode
 * order, language options, rating checks and the guide's now and next. Each test takes a fresh
 * Store on a temporary config.
 */
package controly

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The rules the player and the hub rest on: places kept, episode order, languages, ratings. */
class PlaybackRulesTest {
    private fun store() = Store(File(Files.createTempDirectory("controly").toFile(), "config.json"))

    @Test
    fun aPlaceIsKeptPartWayAndTheLastMinuteCountsAsFinished() {
        val store = store()
        val film = Watching.Video("Paper Boats", "http://127.0.0.1/movie/u/p/1002.mp4", "movie:1002")
        store.toggleWatchlist(Favourite(IptvKind.Movies, "1002", "Paper Boats"))
        // The first half minute is only a look.
        store.saveProgress(film, 20_000, 150_000)
        // 20 s into 150 s is under the half minute, so no place is kept.
        assertEquals(0, store.resumePosition("movie:1002"))
        store.saveProgress(film, 40_000, 150_000)
        assertEquals(40_000, store.resumePosition("movie:1002"))
        assertEquals(listOf("movie:1002"), store.continueItems.map { it.key })
        // 95 s of 150 s leaves 55 s, which is inside the last minute. So the film counts as
        // watched, drops out of Continue and leaves the watchlist.
        store.saveProgress(film, 95_000, 150_000)
        assertEquals(0, store.resumePosition("movie:1002"))
        assertTrue(store.continueItems.isEmpty())
        assertTrue("movie:1002" in store.watched)
        assertTrue(store.watchlist.isEmpty())
    }

    @Test
    fun withoutRememberingOnlyTheEndIsKept() {
        val store = store()
        store.savePrefs(store.prefs.copy(rememberPlace = false))
        val film = Watching.Video("Paper Boats", "u", "movie:1002")
        // With rememberPlace off, 40 s is not kept, but 149 s of 150 s still marks the film as
        // watched.
        store.saveProgress(film, 40_000, 150_000)
        assertEquals(0, store.resumePosition("movie:1002"))
        store.saveProgress(film, 149_000, 150_000)
        assertTrue("movie:1002" in store.watched)
    }

    @Test
    fun episodesGoOnInOrderWithTheExtrasLastAndStopAfterTheLast() {
        val model = AppModel(store())
        val show = IptvItem("2001", "Flatmates")
        val extra = IptvEpisode("9", 0, 1, "Bloopers", "mp4")
        val second = IptvEpisode("8", 2, 1, "The Party", "mp4")
        val first = IptvEpisode("7", 1, 1, "The Lease", "mp4")
        // The episodes are passed out of order; the chain goes season 1, then season 2, then
        // season 0 as the extra.
        val video = model.episodeVideo(show, listOf(extra, second, first), first)
        // Follows next until it is null or gives null, so the list ends after the last episode.
        val titles = generateSequence(video) { it.next?.invoke() }.map { it.title }.toList()
        assertEquals(listOf("Flatmates  S1 E1", "Flatmates  S2 E1", "Flatmates  S0 E1"), titles)
        assertEquals("series:2001", video.series)
    }

    @Test
    fun preferredLanguagesBecomeThePlayersOptions() {
        // Each code expands to its longer forms, with any added after audio and none after
        // subtitles; empty codes give no options.
        assertEquals(listOf(":audio-language=fra,fre,fr,any", ":sub-language=eng,en,none"), PlayLanguages.options("fr", "en"))
        assertTrue(PlayLanguages.options("", "").isEmpty())
    }

    @Test
    fun aTitleWithoutAKnownRatingIsHiddenFromChildren() {
        // An unrated title is refused at 12 but allowed at 99. A PG title is allowed at 8, and an
        // (18) title is refused at 15.
        assertFalse(Ratings.allowed("Some Unrated Film", false, 12))
        assertTrue(Ratings.allowed("Some Unrated Film", false, 99))
        assertTrue(Ratings.allowed("Cartoon Hour [PG]", false, 8))
        assertFalse(Ratings.allowed("Late Show (18)", true, 15))
    }

    @Test
    fun betweenProgrammesNothingIsOnAndTheNextIsTheFirstToStart() {
        // The loader errors if it is called, so nowAndNext must answer from guide alone.
        val library = Library { error("no server needed") }
        val now = System.currentTimeMillis() / 1000
        // One programme ended a minute ago and the next starts in a minute, so nothing is on.
        library.guide["1"] = listOf(IptvProgramme("Gone", now - 600, now - 60, ""), IptvProgramme("Soon", now + 60, now + 600, ""))
        assertEquals(null to "Soon", library.nowAndNext("1").let { it.first?.title to it.second?.title })
        // A channel with no guide has no next programme.
        assertNull(library.nowAndNext("2").second)
    }
}
