package controly

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.delay

/** While the player is open, cinema mode follows it each second; leaving the player brings the lights back. */
@Composable
fun CinemaFollowEffect(model: AppModel, player: Player) {
    LaunchedEffect(player) {
        while (true) {
            CinemaPc.follow(model, player.position, player.length, player.playing)
            delay(1000)
        }
    }
    DisposableEffect(player) { onDispose { CinemaPc.end() } }
}
