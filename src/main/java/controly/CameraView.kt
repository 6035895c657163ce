package controly

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One camera playing: its smaller stream without sound in a grid, else its main stream. It plays
 * on a player of its own, made beside [source] and released when it goes, or, when [shared], on
 * [source] itself, which is only stopped. The camera's still shows until the video arrives.
 */
@Composable
internal fun CameraView(camera: Camera, inGrid: Boolean, source: Player, modifier: Modifier, shared: Boolean = false) {
    val view = remember(source, camera, inGrid, shared) { if (shared) source else source.preview() }
    DisposableEffect(view) {
        view.playCamera(camera.playAddress(inGrid), silent = inGrid || shared)
        if (shared) CameraViewStopEffect(view) else CameraViewReleaseEffect(view)
    }
    var still by remember(camera) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(camera) { if (camera.snapshot.isNotEmpty()) still = withContext(Dispatchers.IO) { cameraSnapshot(camera) } }
    Box(modifier.background(Color.Black)) {
        still?.takeIf { !view.playing }?.let { Image(it, camera.name, Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
        view.Picture(Modifier.fillMaxSize())
        val state = if (view.failed) "Can't reach the camera" else if (!view.playing) "Connecting..." else ""
        Text(
            listOf(camera.name, state).filter { it.isNotEmpty() }.joinToString("  ·  "),
            color = Color.White, fontSize = 15.sp,
            modifier = Modifier.align(Alignment.BottomStart).background(Color.Black.copy(alpha = 0.6f)).padding(8.dp, 4.dp),
        )
    }
}
