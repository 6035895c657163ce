/*
 * Shows the Files section from the folder trail in model.files. An empty trail shows the saved
 * folders and USB drives; otherwise the last folder in the trail is listed. Opening a folder adds
 * it to the trail, and the title follows the trail's last entry. The USB scan, folder reads and
 * picture loads all run on Dispatchers.IO through produceState, and their results are drawn once
 * they arrive. A folder listing is cut to its first SHOWN entries, and a chosen picture takes the
 * place of the listing until it is clicked away.
 */
package controly

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The most of a folder the page lists at once. */
private const val SHOWN = 500

/**
 * The Files section ("Network"): the saved folders, network shares among them, and the USB drives;
 * then, down the trail, what the open folder holds. A video or a song plays in the player with
 * those of its kind after it; a picture shows on the page until chosen again.
 */
@Composable
fun FilesScreen(model: AppModel) {
    val page = model.files
    val trail = page.trail
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // The title is the open folder's name, or the section's title at the root.
        Text(trail.lastOrNull()?.let { folderName(it.path) } ?: Section.Files.title, color = Skin.heading, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        if (trail.isEmpty()) FileRoots(model) else FolderEntries(model, trail.last())
    }
}

@Composable
private fun FileRoots(model: AppModel) {
    val folders = model.store.folders
    // Drives start as an empty list and fill in when the scan ends, so with no saved folders the
    // "No folders yet" line can show briefly before the drives appear.
    val drives by produceState(emptyList<File>()) { value = withContext(Dispatchers.IO) { usbDrives() } }
    if (folders.isEmpty() && drives.isEmpty()) {
        Text("No folders yet. Add them in the web remote, under This PC › folders.", color = Skin.soft, fontSize = 18.sp)
    }
    // Both item builders are remembered against their lists, so they are made again only when a
    // list changes.
    val folderItem = remember(folders) { FolderItemContent(folders, model) }
    val driveItem = remember(drives) { DriveItemContent(drives, model) }
    LazyVerticalGrid(GridCells.Adaptive(280.dp), Modifier.fillMaxSize()) {
        // Folders and drives share one grid, so their keys carry "folder " or "drive " before the
        // path to stay apart when the same path appears in both.
        items(folders.size, key = FolderListKey({ "folder " + it.path }, folders)) { folderItem(this, it) }
        items(drives.size, key = DriveListKey({ "drive " + it.path }, drives)) { driveItem(this, it) }
    }
}

@Composable
private fun FolderEntries(model: AppModel, folder: File) {
    val page = model.files
    // Null while the folder is read: a share on another PC may take a while.
    val listing by produceState<FolderListing?>(null, folder, page.reload) {
        value = withContext(Dispatchers.IO) {
            // A null listing means the folder couldn't be opened. Otherwise the first SHOWN
            // entries are kept and the rest are counted: 1,234 entries give 500 listed and 734
            // more, while 120 entries give more = 0 because -380 is raised to zero.
            listFolder(folder).let { FolderListing(it?.take(SHOWN), ((it?.size ?: 0) - SHOWN).coerceAtLeast(0)) }
        }
    }
    // Remembered against the folder, so a picture chosen in one folder is dropped when another
    // folder opens.
    var picture by remember(folder) { mutableStateOf<File?>(null) }
    // Returning the Text ends this composable early with only that line on screen.
    val shown = listing ?: return Text("Opening...", color = Skin.soft, fontSize = 18.sp)
    val entries = shown.entries?.map { Entry(it, kindOf(it)) }
        ?: return Text("Windows couldn't open this folder. If it is on another PC, sign in to it from its tile.", color = Skin.soft, fontSize = 18.sp)
    // While a picture is chosen it replaces the whole listing; nothing shows until it loads, and
    // clicking it clears the choice so the grid returns.
    picture?.let { file ->
        val image by produceState<ImageBitmap?>(null, file) { value = withContext(Dispatchers.IO) { Pictures.load(file) } }
        image?.let { Image(it, file.name, Modifier.fillMaxSize().clickable { picture = null }, contentScale = ContentScale.Fit) }
        return
    }
    if (entries.isEmpty()) Text("This folder is empty.", color = Skin.soft, fontSize = 18.sp)
    if (shown.more > 0) Text("The first $SHOWN are listed; ${shown.more} more are in the folder.", color = Skin.soft, fontSize = 15.sp)
    // With filesGrid set, entries fill columns at least 260dp wide; otherwise they sit in a single
    // column.
    LazyVerticalGrid(if (model.store.filesGrid) GridCells.Adaptive(260.dp) else GridCells.Fixed(1), Modifier.fillMaxSize()) {
        items(entries, key = { it.file.path }) { entry ->
            val icon = when (entry.kind) {
                FileKind.Folder -> "📁"
                FileKind.Video -> "🎬"
                FileKind.Audio -> "🎵"
                FileKind.Picture -> "🖼"
                FileKind.Other -> "📄"
            }
            SettingRow("$icon  ${entry.file.name}") {
                when (entry.kind) {
                    // Adding the folder to the trail makes FilesScreen list it next.
                    FileKind.Folder -> page.trail = page.trail + entry.file
                    // The queue holds only the listed entries of the clicked kind, in listing
                    // order, so videos and songs are never mixed; the last argument is true for
                    // songs.
                    FileKind.Video, FileKind.Audio -> model.watchFiles(entries.filter { it.kind == entry.kind }.map { it.file }, entry.file, entry.kind == FileKind.Audio)
                    FileKind.Picture -> picture = entry.file
                    FileKind.Other -> model.notice = "The TV can't open ${entry.file.name}."
                }
            }
        }
    }
}
