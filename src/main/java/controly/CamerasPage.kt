/*
 * Builds the Cameras section from the stored camera setup and the player that is passed in. It
 * raises model.camerasShowing while on screen, then picks one body in order: a notice when there
 * is no player, one camera full, a notice when there are no cameras, or the grid. The full view is
 * found by matching model.cameraFull to a camera id. Clicking a grid square sets that id and
 * clicking the full view clears it, so the page switches between grid and full on recomposition.
 */
package controly

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The Cameras section: the squares of the chosen layout, each camera in its square without sound,
 * or one camera full with its sound until Back; with buttons to add a camera and for the doorbell.
 */
@Composable
fun CamerasPage(model: AppModel, web: WebRemote, player: Player?) {
    // The flag goes up when the page first shows; the result of CamerasScreenHideEffect is what
    // runs when the page leaves or model changes.
    DisposableEffect(model) {
        model.camerasShowing = true
        CamerasScreenHideEffect(model)
    }
    DisposableEffect(model) { CamerasScreenCameraFullEffect(model) }
    val setup = model.store.cameras
    // A cameraFull id that matches no camera in the setup gives null, so the page falls back to
    // the grid instead of failing.
    val full = setup.cameras.firstOrNull { it.id == model.cameraFull }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // listOfNotNull drops the camera name when none is full, so the heading is the section
            // title alone in the grid and "title  ›  name" in full view.
            Text(listOfNotNull(Section.Cameras.title, full?.name).joinToString("  ›  "),
                Modifier.weight(1f), color = Skin.heading, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            ActionButton("Add a camera") { model.show { AddCameraPanel(model) } }
            ActionButton("Doorbell") { model.show { DoorbellSettings(model, web) } }
        }
        when {
            player == null -> Text("Cameras play through VLC, which wasn't found on this PC.", color = Skin.soft, fontSize = 18.sp)
            // inGrid = false makes CameraView play the main stream with sound, and a click
            // anywhere on it returns to the grid.
            full != null -> CameraView(full, inGrid = false, player, Modifier.fillMaxSize().clickable { model.cameraFull = null })
            setup.cameras.isEmpty() -> Text("No cameras yet. Add one here, or on the web remote's Setup page.", color = Skin.soft, fontSize = 18.sp)
            else -> {
                // One square a row for 1 and 2 cameras, two rows for 4, and two rows of four for 8.
                val across = if (setup.layout >= 8) 4 else if (setup.layout >= 2) 2 else 1
                // Worked: a layout of 3 gives across = 2, so chunked makes rows [0, 1] and [2];
                // the lone square takes the whole width. Each row has weight 1, so rows share the
                // height evenly.
                Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    (0 until setup.layout).chunked(across).forEach { line ->
                        Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // A cell with no camera gives null here, and CameraSquare then draws
                            // an empty square.
                            line.forEach { cell -> CameraSquare(model, setup.cameraIn(cell), player, Modifier.weight(1f).fillMaxSize()) }
                        }
                    }
                }
            }
        }
    }
}

/** One square of the grid; choosing it shows its camera full. */
@Composable
private fun CameraSquare(model: AppModel, camera: Camera?, player: Player, modifier: Modifier) {
    var focused by remember { mutableStateOf(false) }
    // One modifier chain serves both branches; clicks are disabled on an empty square.
    val square = modifier.border(3.dp, if (focused) Skin.accent else Color.Transparent)
        .onFocusChanged { focused = it.isFocused }
        .clickable(enabled = camera != null) { model.cameraFull = camera?.id }
    // inGrid = true makes the camera play its smaller stream without sound.
    if (camera != null) CameraView(camera, inGrid = true, player, square)
    else Box(square.border(1.dp, Skin.soft), contentAlignment = Alignment.Center) {
        Text("Empty square", color = Skin.soft, fontSize = 15.sp)
    }
}
