package controly

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import kotlinx.coroutines.delay
import java.awt.Point
import java.awt.Toolkit
import java.awt.image.BufferedImage

/** Three seconds of pointer stillness before the cursor is hidden. */
const val POINTER_HIDE_AFTER = 3_000L

/** The invisible pointer: a blank, transparent 16x16 cursor. */
val noPointer: PointerIcon by lazy {
    // A fresh TYPE_INT_ARGB image is all zero pixels, so fully transparent; the hotspot sits at
    // its corner.
    val java = Toolkit.getDefaultToolkit().createCustomCursor(
        BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB),
        Point(0, 0),
        "none",
    )
    PointerIcon(java)
}

/**
 * Hides the mouse pointer once it has been still for [after] milliseconds.
 *
 * Moving the mouse, pressing a button, or scrolling shows it again at once.
 */
@Composable
fun Modifier.hidePointerWhenStill(after: Long = POINTER_HIDE_AFTER): Modifier {
    // Only changes to this counter matter, not its value. Each bump restarts the effect below.
    var movedAt by remember { mutableStateOf(0) }
    var stillLongEnough by remember { mutableStateOf(false) }
    // A plain array, not state, so recording the last position never causes recomposition.
    val position = remember { arrayOf(Offset.Unspecified) }

    // Keyed on movedAt, so any new movement cancels the pending delay and counts the full wait
    // again from zero.
    LaunchedEffect(movedAt) {
        stillLongEnough = false
        delay(after)
        stillLongEnough = true
    }

    // The Initial pass sees events before children can consume them.
    return this
        .onPointerEvent(PointerEventType.Move, PointerEventPass.Initial) { event ->
            val change = event.changes.firstOrNull() ?: return@onPointerEvent
            val moved = change.position
            // Move events at an unchanged position do not reset the timer.
            if (moved != position[0]) {
                position[0] = moved
                movedAt++
            }
        }
        .onPointerEvent(PointerEventType.Press, PointerEventPass.Initial) { movedAt++ }
        .onPointerEvent(PointerEventType.Scroll, PointerEventPass.Initial) { movedAt++ }
        .pointerHoverIcon(if (stillLongEnough) noPointer else PointerIcon.Default, stillLongEnough)
}
