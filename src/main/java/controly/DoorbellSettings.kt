/*
 * Builds the doorbell settings panel as one scrolling column: the address a doorbell should call
 * and its secret, a way to replace that secret, a row that opens the Ring panel, then every camera
 * as a row where one can be marked as the door camera, and the corner position last. It keeps no
 * state of its own; every row reads from model.store.cameras, the store or the web remote each
 * time it composes.
 */
package controly

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The doorbell's popup: where a doorbell rings this PC and its secret, Ring, which camera is the
 * door's, and where the corner camera sits.
 */
@Composable
internal fun DoorbellSettings(model: AppModel, web: WebRemote) {
    val setup = model.store.cameras
    val row = Modifier.fillMaxWidth()
    LazyColumn(
        Modifier.width(720.dp).heightIn(max = 640.dp).background(Skin.panel, RoundedCornerShape(16.dp)).padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { PanelTitle("🔔  Doorbell") }
        item { DoorbellAddressText(if (web.running) (web.addresses().firstOrNull() ?: "http://localhost:${web.port}") + "/api/doorbell" else null) }
        item { Text("Secret: " + model.store.doorbellToken, color = Skin.ink, fontSize = 15.sp) }
        // The new token is saved to the store, and the secret line above reads it back from there.
        item { SettingRow("Make a new secret", null, row) { model.store.saveDoorbellToken(newDoorbellToken()) } }
        item { SettingRow("Ring doorbell", RingState.status, row) { model.show { RingPanel(model) } } }
        item { SettingsHeading("DOOR CAMERA") }
        item { DoorbellNoCameraItem(setup, model) }
        // Rows are keyed by camera id, and only the row whose id equals setup.door carries the
        // "Chosen" status.
        items(setup.cameras, key = { it.id }) { camera ->
            SettingRow(camera.name, "Chosen".takeIf { camera.id == setup.door }, row, onClick = CameraDoorChoice(model, camera))
        }
        item { CornerPositionItem(setup, model) }
        item { ActionButton("Done") { model.closePopup() } }
    }
}
