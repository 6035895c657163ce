/*
 * Builds the Home section: a scrolling column with the optional news ticker, then a flowing set of
 * tiles, one for each widget in the active profile's layout. HomeTile picks each tile's content by
 * widget. Many tiles go through Lines, which shows at most six one-line entries or a fallback
 * text. WeatherTile and DiaryTile each run a refresh loop in LaunchedEffect, keyed so that a
 * change of place or profile cancels the loop and starts it again.
 */
package controly

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The Home section: the news ticker (not on children's profiles), then the tiles of the profile's
 * Home layout, all of them in their own order when it has none. Each tile shows its area's data
 * as it stands.
 */
@Composable
fun HomeScreen(model: AppModel) {
    val store = model.store
    val active = store.active
    // Unknown ids are dropped; when nothing is left, or there is no active profile, every widget
    // is shown in HomeWidget.entries order.
    val layout = active?.homeLayout.orEmpty().mapNotNull { HomeWidget.byId(it) }.ifEmpty { HomeWidget.entries }
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // With no active profile, isKid != true holds, so the ticker still shows when its pref is
        // on.
        if (store.prefs.newsTicker && active?.isKid != true) NewsTicker(model)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // An ownRow widget takes the full width; the others get their own fixed width and flow
            // side by side.
            layout.forEach { widget ->
                Column(
                    (if (widget.ownRow) Modifier.fillMaxWidth() else Modifier.width(widget.width.dp))
                        .background(Skin.panel, RoundedCornerShape(14.dp)).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(widget.icon + "  " + widget.title, color = Skin.heading, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                    HomeTile(widget, model)
                }
            }
        }
    }
}

@Composable
private fun HomeTile(widget: HomeWidget, model: AppModel) {
    val store = model.store
    val active = store.active
    when (widget) {
        HomeWidget.Weather -> WeatherTile(model)
        HomeWidget.Calendar -> DiaryTile(model)
        // Empty without an active profile; chores come in Chores.ordered order, with a tick for
        // done and a circle for not done.
        HomeWidget.Chores -> Lines(active?.let { Chores.ordered(Chores.of(store, it.id)) }.orEmpty()
            .map { (if (Chores.done(it)) "✓  " else "○  ") + it.text }, "Nothing on the list today.")
        // Each pair is a name and its days left, shown as "name: " followed by Countdowns.inDays.
        HomeWidget.Countdown -> Lines(Countdowns.upcoming(store.profiles, store.events).map { (what, days) -> "$what: ${Countdowns.inDays(days)}" },
            "Nothing coming up.")
        HomeWidget.Lights -> if (model.canUseLights) ActionButton("Open") { showLights(model) } else Text("No lights are set up.", color = Skin.soft, fontSize = 15.sp)
        HomeWidget.LiveTv -> ActionButton("Open") { model.open(Section.LiveTv) }
        HomeWidget.Learn -> ActionButton("Open") { model.open(Section.Learn) }
        HomeWidget.Apps -> Lines(store.homeApps, "Choose apps for Home on the phone or in the web remote.")
        HomeWidget.Continue -> {
            // Items the age rating refuses for model.maxAge are left out; whether an item belongs
            // to a series is passed along with its title.
            val left = store.continueItems.filter { Ratings.allowed(it.title, it.series.isNotEmpty(), model.maxAge) }
            if (left.isEmpty()) Text("Nothing part-way.", color = Skin.soft, fontSize = 15.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // At most five resume buttons, each starting playback from the saved url, key and
                // poster.
                left.take(5).forEach { item ->
                    ActionButton("▶ " + item.title) { model.watching = Watching.Video(item.title, item.url, item.key, item.series, item.poster) }
                }
            }
        }
        // Only Live favourites are listed, by name.
        HomeWidget.OnNow -> Lines(store.favourites.filter { it.kind == IptvKind.Live }.map { it.name }, "Star channels in Live TV to see them here.")
        HomeWidget.Watchlist -> Lines(store.watchlist.map { it.name }, "Nothing saved for later.")
        HomeWidget.Games -> Lines(store.gamePlays.map { it.title }, "No games played yet.")
        HomeWidget.Buttons -> HomeButtonsTile(model)
        // Entries that aren't good get a warning sign, and each ends with its time from whenText.
        HomeWidget.Notifications -> Lines(Notifications.items.map { (if (it.good) "" else "⚠  ") + it.text + "  ·  " + Notifications.whenText(it.at) },
            "No notifications.")
        HomeWidget.Scenes -> ScenesTile(model)
    }
}

/** Up to six lines of a tile, or what to say when there are none. */
@Composable
private fun Lines(texts: List<String>, empty: String) {
    // The fallback is shown only for an empty list; callers that pass "" get an empty text
    // instead.
    if (texts.isEmpty()) Text(empty, color = Skin.soft, fontSize = 15.sp)
    // Only the first six entries show, each cut to one line with an ellipsis.
    texts.take(6).forEach { Text(it, color = Skin.ink, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
}

/** The clock and the weather of the place in Settings › General, asked again every 15 minutes. */
@Composable
private fun WeatherTile(model: AppModel) {
    val prefs = model.store.prefs
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    var weather by remember { mutableStateOf<Weather?>(null) }
    var asked by remember { mutableStateOf(false) }
    // The clock value is updated every second, which recomposes the time text.
    LaunchedEffect(Unit) { while (true) { now = System.currentTimeMillis(); delay(1_000) } }
    // Keyed on the place and both coordinates, so choosing a new place fetches at once and
    // restarts the 15-minute wait.
    LaunchedEffect(prefs.weatherPlace, prefs.weatherLatitude, prefs.weatherLongitude) {
        while (true) {
            weather = WeatherRepository.fetch(prefs.weatherPlace, prefs.weatherLatitude, prefs.weatherLongitude)
            // Tells "not yet asked" apart from "no answer": before the first fetch returns nothing
            // is shown, and after it a null weather shows the message.
            asked = true
            delay(15 * 60_000L)
        }
    }
    // With the 24-hour pref, a time of 14:05 shows as 14:05; otherwise "h:mm a" shows the hour as
    // 2, followed by the am/pm marker.
    Text(ukFormat(if (prefs.use24Hour) "HH:mm" else "h:mm a", Date(now)), color = Skin.ink, fontSize = 40.sp, fontWeight = FontWeight.Bold)
    val w = weather
    when {
        w != null -> {
            Text("${w.emoji}  ${w.temperatureC}°  ${w.summary} in ${w.place}", color = Skin.ink, fontSize = 17.sp)
            Text("Feels ${w.feelsC}°, ${w.highC}° / ${w.lowC}°, ${w.rainText}, wind ${w.windMph} mph", color = Skin.soft, fontSize = 14.sp)
            Text(w.days.joinToString("   ") { "${it.label} ${it.emoji} ${it.highC}°" }, color = Skin.soft, fontSize = 14.sp)
        }
        asked -> Text("No weather for ${prefs.weatherPlace} just now.", color = Skin.soft, fontSize = 15.sp)
    }
}

/** Today's and tomorrow's events of the profile's calendars, read again every ten minutes. */
@Composable
private fun DiaryTile(model: AppModel) {
    val profile = model.store.active
    var day by remember { mutableStateOf<CalendarDay?>(null) }
    // Keyed on the profile, so switching profile restarts the reading; with no profile the loop
    // doesn't run.
    LaunchedEffect(profile) {
        while (profile != null) {
            day = withContext(Dispatchers.IO) { calendarFor(profile) }
            delay(10 * 60_000L)
        }
    }
    val shown = day
    // Timed events show as "09:30  Title", and all-day ones as "All day  Title".
    fun line(e: CalendarEvent) = (if (e.allDay) "All day" else ukFormat("HH:mm", Date(e.start))) + "  " + e.title
    when {
        profile == null -> Text("Choose who's watching to see their diary.", color = Skin.soft, fontSize = 15.sp)
        shown == null -> Text("Reading the calendar...", color = Skin.soft, fontSize = 15.sp)
        // The error text is shown only when both days are empty; when there are events, any error
        // is not shown.
        shown.events.isEmpty() && shown.tomorrow.isEmpty() -> Text(shown.error ?: "Nothing today or tomorrow.", color = Skin.soft, fontSize = 15.sp)
        else -> {
            Lines(shown.events.map(::line), "Nothing today.")
            if (shown.tomorrow.isNotEmpty()) {
                Text("Tomorrow", color = Skin.heading, fontSize = 15.sp)
                // No fallback is needed here, since this branch only runs when tomorrow has
                // events.
                Lines(shown.tomorrow.map(::line), "")
            }
        }
    }
}
