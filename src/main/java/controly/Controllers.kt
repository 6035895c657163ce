package controly

import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer

/**
 * Live reads of the attached controller's state, via XInput first and WinMM `joyGetPosEx` as a fallback.
 */
object Controllers {
    private interface Xinput : Library {
        fun XInputGetState(userIndex: Int, pState: Pointer): Int
    }

    private interface WinMM : Library {
        fun joyGetPosEx(uJoyID: Int, pji: Pointer): Int
    }

    // Lazy: a library that fails to load leaves the API null instead of failing.
    private val xApi: Xinput? by lazy { listOf("xinput1_4", "xinput9_1_0").firstNotNullOfOrNull { runCatching { Native.load(it, Xinput::class.java) }.getOrNull() } }
    private val wApi: WinMM? by lazy { runCatching { Native.load("winmm", WinMM::class.java) }.getOrNull() }

    private val xState = Memory(16)        // XINPUT_STATE:  dwPacketNumber, then XINPUT_GAMEPAD{ wButtons, bLeftTrigger, bRightTrigger, sThumbLX, sThumbLY, … }
    private val jiBuf = Memory(52)         // JOYINFOEX: dwSize, dwFlags, dwXpos,dwYpos,dwZpos,dwRpos,dwUpos,dwVpos, dwButtons, dwButtonNumber, dwPOV, dwReserved1, dwReserved2

    private var slot: Pair<Boolean, Int>? = null   // (is the XInput API?, numeric slot) of whatever pad is in use
    private var nextScan = 0L                      // one scan per couple of seconds while no pad is held

    private fun fromX(u: Int): PadReading? {
        val api = xApi ?: return null
        // Nonzero status means no pad at that index. The mask keeps wButtons unsigned, so 0x8000
        // reads as 32768.
        return if (api.XInputGetState(u, xState) != 0) null
        else xboxReading(
            xState.getShort(4L).toInt() and 0xFFFF,
            xState.getShort(8L).toInt(), // sThumbLX
            xState.getShort(10L).toInt() // sThumbLY
        )
    }

    private fun fromWinMM(id: Int): PadReading? {
        jiBuf.clear()
        // dwSize must be rewritten after clear(), and 52 matches the buffer length.
        jiBuf.setInt(0, 52); jiBuf.setInt(4, 0xFF)   // dwSize, dwFlags = JOY_RETURNALL
        val api = wApi ?: return null
        return if (api.joyGetPosEx(id, jiBuf) != 0) null
        else
            genericReading(
                jiBuf.getInt(32), // dwButtons
                jiBuf.getInt(8), // dwXpos,
                jiBuf.getInt(12), // dwYpos,
                jiBuf.getInt(40) // dwPOV
            )
    }

    /**
     * Reads the pad in use; without one, rescans at most every two seconds. Null when no pad answers.
     */
    fun read(now: Long = System.currentTimeMillis()): PadReading? {
        val held = slot
        if (held != null) {
            // A held pad that stops answering is dropped, so this call falls through to a scan.
            val r = if (held.first) fromX(held.second) else fromWinMM(held.second)
            if (r != null) return r
            else slot = null
        }
        if (now < nextScan) return null
        // Set before scanning, so a failed scan at 1000 ms blocks the next until 3000 ms. Reads
        // from a held pad never change it.
        nextScan = now + 2000L
        // All four XInput indices are tried before WinMM, so an XInput pad wins.
        for (u in 0..<4) {
            val r = fromX(u)
            if (r != null) { slot = true to u; return r }
        }
        for (id in 0..<4) {
            val r = fromWinMM(id)
            if (r != null) { slot = false to id; return r }
        }
        return null
    }
}
