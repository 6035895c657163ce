/*
 * Collects a camera's name, address, user, password and an optional video address in a popup. On
 * Connect it packs them, with the draft's id, onvif and port, into a JSON request marked "do":
 * "add". That request goes to `addCameraCoroutine` in the panel's coroutine scope, along with the
 * busy and message holders for it to update. The password and video address are held apart from
 * the `NewCamera` draft.
 */
package controly

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The popup that adds a camera by its address and sign-in, finding its video by itself. */
@Composable
internal fun AddCameraPanel(model: AppModel) {
    // `id`, `onvif` and `port` come from `NewCamera`'s own values and go into the request without
    // any change on this panel.
    var draft by remember { mutableStateOf(NewCamera()) }
    var password by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val row = Modifier.fillMaxWidth()
    Panel(720.dp) {
        PanelTitle("📷  Add a camera")
        // Each field is cut to its own limit as it is typed: 40 for the name, 80 for the address
        // and user, 100 for the password and 400 for the video address.
        TextEntry(draft.name, { draft = draft.copy(name = it.take(40)) }, "Name, such as Front door", row)
        TextEntry(draft.host, { draft = draft.copy(host = it.take(80)) }, "The camera's address, such as 192.168.0.60", row)
        TextEntry(draft.user, { draft = draft.copy(user = it.take(80)) }, "User name", row)
        TextEntry(password, { password = it.take(100) }, "Password", row, secret = true)
        TextEntry(address, { address = it.take(400) }, "Video address, if you know it (rtsp://...)", row)
        // Needs an address and no connection already under way.
        ActionButton("Connect and save", enabled = !busy.value && draft.host.isNotBlank()) {
            busy.value = true
            message.value = "Connecting to the camera..."
            // Built on the tap from the values at that moment; later typing doesn't change a
            // request already sent.
            val request = JSONObject().put("do", "add").put("id", draft.id).put("name", draft.name)
                .put("host", draft.host).put("user", draft.user).put("password", password)
                .put("onvif", draft.onvif).put("port", draft.port).put("address", address)
            scope.launch { addCameraCoroutine(model, request, busy, message) }
        }
        if (message.value.isNotEmpty()) Text(message.value, fontSize = 15.sp, color = Skin.accent)
        // Cancel is never turned off, even while a connection is running.
        ActionButton("Cancel") { model.closePopup() }
    }
}
