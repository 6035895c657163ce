package controly

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Swallows every pointer event so nothing underneath reacts to it.
suspend fun AwaitPointerEventScope.consumePointerEvents() {
    // Runs until the enclosing coroutine is cancelled; each change is consumed.
    while (true) {
        awaitPointerEvent().changes.forEach { it.consume() }
    }
}
