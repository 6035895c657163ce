/*
 * Shows a red rounded banner while a remembered flag is true; a coroutine keyed to the model's
 * view timestamp sets that flag, then clears it after a delay.
 */
package controly

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Say on screen that a phone is watching, for eight seconds each time
 * [AppModel.viewedAt] changes, then get out of the way.
 */
@Composable
fun ViewedBadge(model: AppModel, modifier: Modifier = Modifier) {
    var showing by remember { mutableStateOf(false) }
    val seen = model.viewedAt
    // Keying on the timestamp cancels a running timer when a new view arrives, so the cancelled
    // one never clears the flag and the eight seconds restart.
    LaunchedEffect(seen) {
        // A zero timestamp is skipped, so the badge stays hidden until a nonzero time arrives.
        if (seen == 0L) return@LaunchedEffect
        showing = true
        delay(8_000)
        showing = false
    }
    // While hidden the badge emits nothing and takes no space.
    if (!showing) return

    Text(
        "👁  This screen is being viewed from a phone",
        modifier = modifier
            .padding(12.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(Color(0xE6B3261E))
            .padding(horizontal = 14.dp, vertical = 6.dp),
        color = Color.White,
        fontSize = 13.sp,
    )
}
