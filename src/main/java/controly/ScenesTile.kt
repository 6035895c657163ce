/*
 * Lists the stored scenes as a sideways-scrolling row of buttons. Pressing one runs the scene and
 * then sets a notice naming it.
 */
package controly

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The Home page's Scenes tile: a button for each scene, which runs it. */
@Composable
fun ScenesTile(model: AppModel) {
    val scenes = model.store.scenes
    // With no scenes, the hint is shown and the Row below is still laid out, just empty.
    if (scenes.isEmpty()) Text("Make scenes in the web remote.", color = Skin.soft, fontSize = 15.sp)
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        scenes.forEach { scene ->
            ActionButton(scene.icon + "  " + scene.name) {
                run(model, scene)
                // The notice is set only once run has returned.
                model.notice = "${scene.name} done."
            }
        }
    }
}
