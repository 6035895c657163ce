/*
 * Lists the recording rows from recordingRows, filtered by two chip rows and grouped under
 * Series.heading headings. Each row opens a popup of its actions. The folder's files are read on
 * the IO dispatcher. The read runs again when the folder changes, when the count of jobs no longer
 * running changes, or when an action bumps reads. Removals go through withMainPin and
 * removeRecording, and then bump reads.
 */
package controly

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The Recordings part of the Live TV hub: what is recording, booked and linked as a series, and
 * the videos in the recordings folder, filtered by kind and state. Choosing a row offers what can
 * be done with it: play a recording, or stop, cancel, remove or delete, behind the main PIN.
 */
@Composable
fun RecordingsPage(model: AppModel) {
    val store = model.store
    var kind by remember { mutableStateOf("all") }
    var state by remember { mutableStateOf("all") }
    var files by remember { mutableStateOf(emptyList<File>()) }
    // A counter whose only use is to restart the folder read after a removal.
    var reads by remember { mutableStateOf(0) }
    // The folder is read off the UI thread, and again as recordings end or are removed.
    val folder = store.prefs.recordFolder
    // The count rises as a job leaves Running, so the file of a finished recording is picked up.
    val ended = Recorder.jobs.count { it.state != Recorder.State.Running }
    LaunchedEffect(folder, ended, reads) { files = withContext(Dispatchers.IO) { savedRecordings(folder) } }
    // Rebuilt on each recomposition from the current files, jobs and bookings, then narrowed by
    // the chosen kind and state.
    val rows = Series.show(recordingRows(store, files), kind, state)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            // The index picks the filter the chip row sets: 0 sets kind, 1 sets state.
            listOf(Series.kinds to kind, Series.states to state).forEachIndexed { i, (chips, chosen) ->
                val all = chips.map { IptvCategory(it.first, it.second) }
                Column(Modifier.weight(1f)) {
                    // The chosen id has to match one of that list's chip ids.
                    CategoryChips(all, all.first { it.id == chosen }) { if (i == 0) kind = it.id else state = it.id }
                }
            }
        }
        if (rows.isEmpty()) {
            Text("Nothing here yet: press Record in the player, or choose a programme in its guide.", color = Skin.soft, fontSize = 18.sp)
        }
        LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            itemsIndexed(rows, key = { _, row -> row.id }) { i, row ->
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    val heading = Series.heading(row)
                    // A heading shows above the first row and wherever it differs from the row
                    // before. For example, rows headed A, A, B print A above the first and B above
                    // the third.
                    if (i == 0 || Series.heading(rows[i - 1]) != heading) {
                        Text(heading, color = Skin.soft, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                    // An empty detail is passed as null.
                    SettingRow(Series.icon(row) + "  " + row.title, null, Modifier.fillMaxWidth(), row.detail.ifEmpty { null }) {
                        showRecordingChoices(model, row, files) { reads++ }
                    }
                }
            }
        }
    }
}

/** What can be done with one row; all but play ask for the main PIN. */
private fun showRecordingChoices(model: AppModel, row: RecRow, files: List<File>, removed: () -> Unit) {
    val store = model.store
    // Only "f:" rows match a file, so only they get Play.
    val file = files.firstOrNull { "f:" + it.name == row.id }
    // The action's label comes from the id's prefix; "r" and any other prefix read as a series
    // link.
    val removal = when (row.id.substringBefore(':')) {
        "f" -> "🗑 Delete"
        "j" -> if (row.status == "recording") "■ Stop" else "Remove from the list"
        "s" -> "Cancel"
        else -> "Remove the series link"
    }
    // The popup closes before the PIN is asked. Once the PIN is given, the notice shows
    // removeRecording's reason, or "label: title" when it went through. removed() rereads the
    // folder either way.
    fun take(label: String, whole: Boolean) {
        model.closePopup()
        withMainPin(model, label) {
            model.notice = removeRecording(store, files, row.id, whole) ?: "$label: ${row.title}"
            removed()
        }
    }
    model.show {
        Panel(640.dp) {
            PanelTitle(Series.icon(row) + "  " + row.title)
            if (row.detail.isNotEmpty()) Text(row.detail, color = Skin.soft, fontSize = 16.sp)
            if (file != null) {
                ActionButton("▶ Play") {
                    model.closePopup()
                    model.watchFiles(listOf(file), file, false)
                }
            }
            ActionButton(removal) { take(removal, false) }
            // Only a booking that belongs to a series offers cancelling the whole series.
            if (row.id.startsWith("s:") && row.series) ActionButton("Cancel the whole series") { take("Cancel the whole series", true) }
            ActionButton("Back") { model.closePopup() }
        }
    }
}
