package controly

import java.awt.MouseInfo
import java.awt.Robot
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.awt.event.InputEvent
import java.awt.event.KeyEvent

/**
 * The web page opened from the TV: a browser in full screen, and the real pointer moved in it
 * from a remote's pad.
 */
object BrowserControl {
    /** Whether a page was opened from here and may still be in front. */
    @Volatile
    private var opened = false

    /** Browsers to try, each with its own full-screen switch; the last one is the system's default. */
    private val browsers = listOf(
        listOf("msedge.exe", "--start-fullscreen"),
        listOf("chrome.exe", "--start-fullscreen"),
        listOf("chromium", "--start-fullscreen"),
        listOf("firefox", "--kiosk"),
        listOf("xdg-open"),
    )

    /** Opens [address] full screen in the first browser that starts. False when none does. */
    fun openFullScreen(address: String, open: (List<String>) -> Boolean): Boolean {
        opened = browsers.any { open(it + address) }
        return opened
    }

    /** Carries out one pad command; null when done, otherwise why not. */
    fun pointer(ask: PointerAsk): String? {
        if (!opened) return "There's no web page in front on the PC."
        val robot = runCatching { Robot() }.getOrNull() ?: return "The pointer can't be moved on this PC."
        when (ask.action) {
            "move" -> MouseInfo.getPointerInfo()?.location?.let { robot.mouseMove(it.x + ask.dx, it.y + ask.dy) }
            "click" -> click(robot, InputEvent.BUTTON1_DOWN_MASK)
            "right" -> click(robot, InputEvent.BUTTON3_DOWN_MASK)
            "scroll" -> robot.mouseWheel(ask.dy)
            "type" -> {
                // Pasted rather than typed key by key, so any letter arrives whatever the keyboard.
                Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(ask.text), null)
                keys(robot, KeyEvent.VK_CONTROL, KeyEvent.VK_V)
            }
            "back" -> keys(robot, KeyEvent.VK_ALT, KeyEvent.VK_LEFT)
            "close" -> {
                keys(robot, KeyEvent.VK_ALT, KeyEvent.VK_F4)
                opened = false
            }
        }
        return null
    }

    private fun click(robot: Robot, button: Int) {
        robot.mousePress(button)
        robot.mouseRelease(button)
    }

    private fun keys(robot: Robot, held: Int, key: Int) {
        robot.keyPress(held)
        robot.keyPress(key)
        robot.keyRelease(key)
        robot.keyRelease(held)
    }
}
