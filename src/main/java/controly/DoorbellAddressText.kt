/*
 * Doorbell help text: with no address it points to switching on the web remote, otherwise it names
 * the address and the X-Doorbell-Token header.
 */
package controly

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.DoorbellAddressText(address: String?) {
    Text(
        address.let {
            // Only null selects the web remote hint; any string, even an empty one, goes into the
            // address text.
            if (it == null) "To ring this PC from a doorbell or a home automation system, switch on the web remote (Settings, Web Remote)."
            else "A doorbell or home automation system rings this PC by sending to $it with the secret below in the X-Doorbell-Token header. Ring doorbells can't be signed in to on Windows."
        },
        Modifier.width(640.dp),
        color = Skin.soft, fontSize = 14.sp,
    )
}
