/*
 * Brings a Compose window back to front, clearing minimized state in both Compose and AWT, then
 * raising it natively.
 */
@file:JvmName("GameHandoverKt")

package controly

import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.WindowState
import com.sun.jna.Native
import com.sun.jna.Pointer

fun restoreWindow(window: ComposeWindow, state: WindowState) {
    state.isMinimized = false
    window.isMinimized = false
    window.toFront()
    window.requestFocus()
    // Native raise failures are ignored.
    runCatching {
        val hwnd: Pointer = Native.getWindowPointer(window)
        OtherWindows.bringForward(hwnd)
    }
}
