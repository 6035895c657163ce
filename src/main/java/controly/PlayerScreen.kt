/*
 * Draws the player and handles its keys. One effect, keyed on what is being watched, starts
 * playback and sets the finish callback. When that effect is disposed, it saves progress, and it
 * stops the player only if nothing else is to be watched. A second effect, restarted by each poke
 * of the controls, shows them for popupSeconds and then hides them. Key handling reads
 * model.watching directly and replaces it for channel steps and next episodes, which in turn
 * restarts the playback effect. PlayerControls, louder and showTracks give the buttons and popups
 * the same model and player.
 */
package controly

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * The player, over everything while [AppModel.watching] is set: the picture, and for a while
 * after each key ([Controls.poke]) the title, what is on now and next or how far along it is,
 * and the buttons. Up and Down step through the channels; Left and Right jump back and on while
 * the buttons are hidden. A film or episode starts where it was left and, finished, goes on to
 * the next episode; leaving remembers the place.
 */
@Composable
fun PlayerScreen(model: AppModel, player: Player, controls: Controls) {
    // Returns before any effect is set up, so nothing plays while watching is null.
    val watching = model.watching ?: return
    val store = model.store
    // Keyed on watching: each new channel or video disposes the old effect first and then plays
    // the new one.
    DisposableEffect(watching) {
        val prefs = store.prefs
        val languages = PlayLanguages.options(prefs.audioLanguage, prefs.subtitleLanguage)
        // Seconds to milliseconds; for example, 3 becomes 3000.
        val buffer = (prefs.startBufferSeconds * 1000).toInt()
        // A lambda rather than a value, so the player reads the current setting whenever it asks,
        // even after the setting changes.
        player.useGraphicsChip = { store.prefs.graphicsAcceleration }
        when (watching) {
            is Watching.Channel -> {
                // A channel has nothing to go on to, so any callback left by an earlier video is
                // replaced with one that does nothing.
                player.onFinished = {}
                val channel = watching.channel
                player.play(
                    model.client.streamUrl(channel, "ts"), free = channel.isFree, freeAgent = channel.agent,
                    referrer = channel.referrer, languages = languages, bufferMs = buffer,
                )
            }
            is Watching.Video -> {
                // At the end, the position is saved as equal to the length. Watching then moves to
                // the next title only when autoPlayNext is on and next gives one; otherwise it
                // becomes null and the player closes.
                player.onFinished = {
                    if (player.length > 0) store.saveProgress(watching, player.length, player.length)
                    model.watching = if (store.prefs.autoPlayNext) watching.next?.invoke() else null
                }
                // Resumes only when rememberPlace is on; otherwise playback starts from 0.
                val from = if (prefs.rememberPlace) store.resumePosition(watching.key) else 0
                player.play(watching.url, from, languages = languages, bufferMs = buffer)
            }
        }
        // Uses allowedVolume rather than volume, so the profile's limit applies from the first
        // frame.
        player.setVolume(model.allowedVolume)
        onDispose {
            // Cleared so this title's finish callback cannot fire once its effect is gone.
            player.onFinished = {}
            (watching as? Watching.Video)?.let { if (player.length > 0) store.saveProgress(it, player.position, player.length) }
            // Going on to the next thing plays over this one; only leaving the player stops it.
            if (model.watching == null) player.stop()
        }
    }
    CinemaFollowEffect(model, player)

    // Starts true, so the controls show when the player opens.
    var shown by remember { mutableStateOf(true) }
    // Restarts on each poke and on each new title, which cancels the pending hide, so every key
    // press gives a full popupSeconds.
    LaunchedEffect(controls.poke, watching) {
        shown = true
        delay(store.prefs.popupSeconds * 1000L)
        // The buttons stay while a popup of theirs is open.
        while (model.popups.isNotEmpty()) delay(500)
        shown = false
    }
    // root holds focus while the controls are hidden, so keys still reach onPreviewKeyEvent; first
    // is the leading button, which takes focus when the controls show.
    val root = remember { FocusRequester() }
    val first = remember { FocusRequester() }
    LaunchedEffect(shown) {
        // Left alone while a popup is open, so focus stays in the popup; runCatching swallows a
        // request that fails.
        if (model.popups.isEmpty()) runCatching { if (shown) first.requestFocus() else root.requestFocus() }
    }
    // Milliseconds per jump for Left and Right; for example, 10 seconds becomes 10000.
    val skip = store.prefs.skipSeconds * 1000L

    // Runs as a preview, before the focused button sees the key; true consumes the key, and false
    // lets it through to the buttons.
    fun key(event: KeyEvent): Boolean {
        // Key-up events pass through, so each press acts only once.
        if (event.type != KeyEventType.KeyDown) return false
        // Reads model.watching at the time of the key rather than the captured value, so quick
        // repeated presses build on the latest channel.
        val now = model.watching
        return when (event.key) {
            Key.DirectionUp, Key.ChannelUp, Key.PageUp, Key.DirectionDown, Key.ChannelDown, Key.PageDown -> {
                // For a video these keys are not consumed, so Up and Down keep moving focus.
                if (now !is Watching.Channel) return false
                val up = event.key == Key.DirectionUp || event.key == Key.ChannelUp || event.key == Key.PageUp
                // step gets +1 for the up keys and -1 for the down keys; the new value restarts
                // the playback effect.
                model.watching = now.step(if (up) 1 else -1)
                true
            }
            Key.DirectionLeft, Key.DirectionRight -> {
                // With the buttons showing, Left and Right move between them.
                if (shown) return false
                // Consumed for a channel as well, where it has no effect.
                if (now is Watching.Video) player.skip(if (event.key == Key.DirectionLeft) -skip else skip)
                true
            }
            // The first OK only brings the buttons up.
            Key.Enter, Key.NumPadEnter -> !shown
            Key.Spacebar, Key.MediaPlayPause -> {
                // Consumed for a channel too, with no effect.
                if (now is Watching.Video) player.togglePause()
                true
            }
            Key.MediaNext -> {
                (now as? Watching.Video)?.next?.invoke()?.let { model.watching = it }
                true
            }
            else -> false
        }
    }

    // Clickable with no indication: a click only brings up the controls.
    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .onPreviewKeyEvent(::key)
            .focusRequester(root)
            .holdsHighlight()
            .clickable(remember { MutableInteractionSource() }, null) { controls.show() },
    ) {
        player.Picture(Modifier.fillMaxSize())
        // A sound-only video has no picture, so its title stands in the centre.
        if (watching is Watching.Video && watching.audio) {
            Text("♪  " + watching.title, color = Skin.heading, fontSize = 34.sp, modifier = Modifier.align(Alignment.Center))
        }
        // failed is checked first, so only one message shows at a time.
        val trouble = when {
            player.failed -> "This can't be played just now."
            player.buffering -> "Loading..."
            else -> null
        }
        trouble?.let {
            Text(
                it, color = Skin.ink, fontSize = 22.sp,
                modifier = Modifier.align(Alignment.Center).background(Skin.panel, RoundedCornerShape(12.dp)).padding(20.dp),
            )
        }
        // Built only while shown, so first's requester is attached only then, which is why the
        // focus effect above guards its request.
        if (shown) PlayerControls(model, player, watching, first, Modifier.align(Alignment.BottomCenter))
    }
}

/** The overlay along the foot: title, now and next or the time bar, and the buttons. */
@Composable
private fun PlayerControls(model: AppModel, player: Player, watching: Watching, first: FocusRequester, modifier: Modifier) {
    val store = model.store
    Column(
        modifier.fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.85f))))
            .padding(horizontal = 40.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        when (watching) {
            is Watching.Channel -> {
                val channel = watching.channel
                // Keyed on the channel id, so the guide loads once per channel rather than on
                // every recomposition.
                LaunchedEffect(channel.id) { model.library.loadGuide(channel.id) }
                val (now, next) = model.library.nowAndNext(channel.id)
                Text(
                    (if (channel.number > 0) "${channel.number}  " else "") + channel.name,
                    color = Skin.heading, fontSize = 28.sp, fontWeight = FontWeight.Bold,
                )
                // Nothing is drawn when the line comes back empty.
                val line = programmeLine(now, next)
                if (line.isNotEmpty()) Text(line, color = Skin.ink, fontSize = 18.sp)
                now?.description?.takeIf { it.isNotBlank() }?.let { Text(it, color = Skin.soft, fontSize = 15.sp, maxLines = 2) }
            }
            is Watching.Video -> {
                Text(watching.title, color = Skin.heading, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                // Only when the length is known, which also keeps the division below from using
                // zero.
                if (player.length > 0) {
                    Box(Modifier.fillMaxWidth().height(6.dp).background(Skin.soft.copy(alpha = 0.3f))) {
                        Box(
                            Modifier.fillMaxWidth((player.position.toFloat() / player.length).coerceIn(0f, 1f))
                                .height(6.dp).background(Skin.accent),
                        )
                    }
                    Text(timeText(player.position) + " / " + timeText(player.length), color = Skin.soft, fontSize = 15.sp)
                }
            }
        }
        // The buttons scroll sideways when they outgrow the screen, the highlighted one in view.
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the leading button gets the requester, so showing the controls puts focus on
            // Next channel or on Play/Pause.
            val firstOne = Modifier.focusRequester(first)
            when (watching) {
                is Watching.Channel -> {
                    val channel = watching.channel
                    ActionButton("▲ Next channel", firstOne) { model.watching = watching.step(1) }
                    ActionButton("▼ Channel before") { model.watching = watching.step(-1) }
                    val favourite = Favourite(IptvKind.Live, channel.id, channel.name, channel.logo)
                    ActionButton(if (store.isFavourite(favourite.key)) "★ Favourite" else "☆ Favourite") { store.toggle(favourite) }
                    if (model.canRecord) {
                        // The programme on now goes both to recordingOf, to choose the label, and
                        // to recordProgramme when the button is pressed.
                        val on = model.library.nowAndNext(channel.id).first
                        ActionButton(if (recordingOf(channel, on) != null) "■ Stop recording" else "⏺ Record") { recordProgramme(model, channel, on) }
                    }
                    ActionButton("📅 Guide") { showChannelGuide(model, channel) }
                }
                is Watching.Video -> {
                    // Kept in seconds for the labels and turned into milliseconds in each button.
                    val skip = store.prefs.skipSeconds
                    ActionButton(if (player.playing) "⏸ Pause" else "▶ Play", firstOne) { player.togglePause() }
                    ActionButton("−$skip s") { player.skip(-skip * 1000L) }
                    ActionButton("+$skip s") { player.skip(skip * 1000L) }
                    if (watching.next != null) {
                        // A next that gives null leaves the current video playing.
                        ActionButton("⏭ Next episode") { watching.next.invoke()?.let { model.watching = it } }
                    }
                }
            }
            PlayerLightButton(model)
            ActionButton("Sound & subtitles") { showTracks(model, player) }
            ActionButton("Quieter") { louder(model, player, -5) }
            Text("Volume ${model.volume}", color = Skin.ink, fontSize = 17.sp)
            ActionButton("Louder") { louder(model, player, 5) }
            // Setting watching to null lets the dispose step stop the player.
            ActionButton("■ Stop") { model.watching = null }
        }
    }
}

/** Changes the volume within the profile's limit and gives the player the result. */
private fun louder(model: AppModel, player: Player, by: Int) {
    // changeVolume gets the requested level, but the player gets allowedVolume, so the profile's
    // limit wins over the button.
    model.changeVolume(model.volume + by)
    player.setVolume(model.allowedVolume)
}

/** The sound tracks and subtitles on offer, the ones in use ticked. */
private fun showTracks(model: AppModel, player: Player) {
    model.show {
        Panel(640.dp) {
            PanelTitle("Sound and subtitles")
            listOf(false to "Sound", true to "Subtitles").forEach { (subtitles, heading) ->
                val tracks = remember { player.tracks(subtitles) }
                val using = remember { player.currentTrack(subtitles) }
                Text(heading, color = Skin.soft, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                if (tracks.isEmpty()) Text("None to choose from.", color = Skin.ink, fontSize = 16.sp)
                tracks.forEach { (id, name) ->
                    SettingRow(name, if (id == using) "✓" else null, Modifier.fillMaxWidth()) {
                        player.chooseTrack(subtitles, id)
                        // Choosing a track closes the popup, so its ticks never go stale.
                        model.closePopup()
                    }
                }
            }
        }
    }
}
