package controly

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * What the doorbell window shows: who rang, and the picture the ring caught or,
 * failing that, the door camera live. It goes away by itself after [seconds],
 * or when clicked.
 */
@Composable
fun DoorbellPopup(alert: DoorbellAlert, door: Camera?, preview: Player?, seconds: Int, onDone: () -> Unit) {
    LaunchedEffect(alert) {
        delay(seconds * 1000L)
        onDone()
    }
    Column(
        Modifier.fillMaxSize().background(Skin.panel).clickable(onClick = onDone).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(alert.title, color = Skin.heading, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        if (alert.message.isNotEmpty()) Text(alert.message, color = Skin.ink, fontSize = 16.sp)
        Box(Modifier.fillMaxWidth().weight(1f).background(Color.Black)) {
            val image = alert.image
            if (image != null) {
                Image(image, alert.title, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            } else if (door != null && preview != null) {
                // The shared preview plays the door silently, and only stops, never releases,
                // when the window goes.
                DisposableEffect(door, preview) {
                    preview.playCamera(door.playAddress(inGrid = true), silent = true)
                    CameraViewStopEffect(preview)
                }
                preview.Picture(Modifier.fillMaxSize())
            }
        }
    }
}
