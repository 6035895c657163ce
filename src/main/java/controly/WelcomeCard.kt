package controly

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

/**
 * The hello card as a profile signs in, for a few seconds; on a birthday, with balloons rising
 * and confetti falling behind it.
 */
@Composable
fun WelcomeCard(model: AppModel, request: WelcomeRequest) {
    LaunchedEffect(request) {
        kotlinx.coroutines.delay(if (request.birthday) 8_000 else 3_000)
        if (model.welcome === request) model.welcome = null
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        if (request.birthday) Party()
        Panel(620.dp) {
            Text(request.profile.avatarText, fontSize = 64.sp)
            PanelTitle(if (request.birthday) "Happy birthday, ${request.profile.name}!" else "Hello, ${request.profile.name}!")
            ActionButton("OK") { model.welcome = null }
        }
    }
}

@Composable
private fun Party() {
    val balloons = remember { val r = Random(7); List(9) { Balloon(r, it, 9) } }
    val confetti = remember { val r = Random(11); List(70) { Confetti(r) } }
    var time by remember { mutableStateOf(0f) }
    LaunchedEffect(Unit) {
        val start = withFrameNanos { it }
        while (true) withFrameNanos { time = (it - start) / 1_000_000_000f }
    }
    Canvas(Modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        confetti.forEach { c ->
            val y = ((c.phase + time * c.speed) % 1f) * h
            val x = c.x * w + sin((time + c.phase * 10f) * c.sway) * 20f
            rotate(time * c.spin, Offset(x, y)) {
                drawRect(c.color, Offset(x - c.size / 2, y - c.size / 4), Size(c.size, c.size / 2))
            }
        }
        balloons.forEach { b ->
            val radius = b.size * w / 2
            val y = h + radius - ((b.phase + time * b.speed) % 1.2f) * (h + radius * 3)
            val x = b.x * w + sin((time * b.sway + b.phase * 2 * PI).toFloat()) * radius * 0.4f
            drawLine(b.color.copy(alpha = 0.6f), Offset(x, y + radius * 1.2f), Offset(x, y + radius * 3f), 2f)
            drawOval(b.color, Offset(x - radius, y - radius * 1.2f), Size(radius * 2, radius * 2.4f))
        }
    }
}
