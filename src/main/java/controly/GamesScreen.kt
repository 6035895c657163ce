package controly

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The Games section: the hub, the consoles that have games in the games folder and each one's
 * games with their box art, the games played last, and the game settings. Choosing a game starts
 * it in RetroArch, and the TV steps aside until it ends.
 */
@Composable
fun GamesScreen(model: AppModel) {
    val games = model.games
    val prefs = model.store.prefs
    val folder = prefs.gamesFolder
    LaunchedEffect(folder) { if (readied.add(folder)) withContext(Dispatchers.IO) { readyGamesFolderOnce(model) } }
    // The folder is looked through each time the section opens, so games copied in meanwhile show.
    val found by produceState<Found?>(null, folder) {
        value = withContext(Dispatchers.IO) { Found(RetroArch.scan(folder), folder.isNotBlank() && !File(folder).isDirectory) }
    }
    val hidden = hiddenConsoles(prefs.hiddenConsoles)
    val roms = found?.roms.orEmpty().filter { it.systemId !in hidden }
    val system = games.system
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        val part = system?.name ?: games.view.takeIf { it != GamesView.Hub }?.let { parts.getValue(it).substringAfter("  ") }
        Text(
            listOfNotNull(Section.Games.title, part).joinToString("  ›  "),
            color = Skin.heading, fontSize = 30.sp, fontWeight = FontWeight.Bold,
        )
        when {
            folder.isBlank() -> Text("Choose a games folder in Game settings, then copy games into its consoles' folders.", color = Skin.soft, fontSize = 18.sp)
            found?.folderMissing == true -> Text("The games folder $folder isn't there. Choose another in Game settings.", color = Skin.accent, fontSize = 17.sp)
        }
        // The highlight goes into each part that opens from here, until it has arrived.
        val entry = remember { FocusRequester() }
        var inside by remember { mutableStateOf(false) }
        LaunchedEffect(games.view, system) {
            if (games.view == GamesView.Hub && system == null) return@LaunchedEffect
            repeat(30) {
                if (inside) return@LaunchedEffect
                runCatching { entry.requestFocus() }
                delay(100)
            }
        }
        Box(Modifier.onFocusChanged { inside = it.hasFocus }.focusRequester(entry).focusGroup()) {
            when {
                system != null -> GameTiles(model, roms.filter { it.systemId == system.id }, "No ${system.name} games yet.")
                games.view == GamesView.Hub -> GamesHub(model, roms)
                games.view == GamesView.Consoles -> ConsoleTiles(model, roms)
                games.view == GamesView.Recent ->
                    GameTiles(model, model.store.gamePlays.map { it.toRom() }, "Nothing played yet: the games you start show here.")
                else -> GameSettingsPage(model) { gameFolderRows(model) }
            }
        }
    }
}

// The games folders readied in this run: each is readied once.
private val readied = mutableSetOf<String>()

// The hub's parts, with their icons.
private val parts = mapOf(
    GamesView.Consoles to "🕹️  Consoles", GamesView.Recent to "🕘  Recently played", GamesView.Settings to "⚙️  Game settings",
)

/** The hub's parts, then the last games played. */
@Composable
private fun GamesHub(model: AppModel, roms: List<Rom>) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            parts.forEach { (view, label) ->
                val count = if (view == GamesView.Consoles) "${roms.size}" else null
                SettingRow(label, count, Modifier.width(300.dp)) { model.games.view = view }
            }
        }
        val recent = model.store.gamePlays.take(6).map { it.toRom() }
        if (recent.isNotEmpty()) {
            Text("Play again", color = Skin.heading, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            GameTiles(model, recent, "")
        }
    }
}

/** A tile for each console with games, in the consoles' own order; choosing one opens its games. */
@Composable
private fun ConsoleTiles(model: AppModel, roms: List<Rom>) {
    val counts = roms.groupingBy { it.systemId }.eachCount()
    val systems = gameSystems.filter { it.id in counts }
    if (systems.isEmpty()) {
        Text("No games found yet. Copy games into the games folder, each console's into its own folder.", color = Skin.soft, fontSize = 18.sp)
        return
    }
    LazyVerticalGrid(GridCells.Adaptive(300.dp), Modifier.fillMaxSize()) {
        items(systems, key = { it.id }) { system ->
            val count = counts.getValue(system.id)
            SettingRow(system.icon + "  " + system.name, if (count == 1) "1 game" else "$count games", detail = system.note.ifEmpty { null }) {
                model.games.system = system
            }
        }
    }
}

/** Games as tiles with their box art; choosing one plays it. */
@Composable
private fun GameTiles(model: AppModel, roms: List<Rom>, none: String) {
    if (roms.isEmpty()) {
        if (none.isNotEmpty()) Text(none, color = Skin.soft, fontSize = 18.sp)
        return
    }
    LazyVerticalGrid(GridCells.Adaptive(170.dp), Modifier.fillMaxSize()) {
        items(roms, key = { it.path }) { rom ->
            val system = gameSystems.firstOrNull { it.id == rom.systemId }
            val cover by produceState("", rom.path) { value = GameCovers.find(rom) }
            PosterTile(
                name = rom.title, logo = cover, kindLabel = system?.icon ?: "🎮",
                favourite = false, watched = false, progress = false,
                caption = system?.shortName, playable = true,
                onLongClick = {}, onClick = { playGame(model, rom) },
            )
        }
    }
}

/** Starts [rom] in RetroArch with the game settings, follows it to step aside, and remembers it. */
internal fun playGame(model: AppModel, rom: Rom) {
    val prefs = model.store.prefs
    val settings = writeRetroConfig(model.store.folder, prefs.retroOptions)
    val problem = RetroArch.launch(prefs.retroArch, rom, prefs.gameFullScreen, settings) { model.handover?.follow(it) }
    if (problem != null) model.notice = problem else model.store.rememberGame(rom)
}
