package controly

import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import java.util.concurrent.TimeUnit
import kotlin.comparisons.compareByDescending
import kotlin.comparisons.thenByDescending

/** Windows controls: screen saver, power plan, displays, keyboard keys. */
object WindowsControl {

    // user32 is loaded on first use; if it can't be loaded, every control
    // quietly does nothing.
    private val user32: User32? by lazy {
        try {
            // Throwable is caught because a failed native load can surface as an Error rather than
            // an Exception.
            Native.load("user32", User32::class.java)
        } catch (dead: Throwable) {
            null
        }
    }

    // --- screen saver ---------------------------------------------------

    private const val GET_SAVER = 0x0010
    private const val SET_SAVER = 0x0011

    fun screensaverOn(): Boolean? {
        val answer = IntByReference()
        // "== true" turns a missing user32 into false, so the result is null rather than a guess.
        val ok = user32?.SystemParametersInfoW(GET_SAVER, 0, answer.pointer, 0) == true
        return if (ok) answer.value != 0 else null
    }

    fun setScreensaver(on: Boolean): Boolean {
        return user32?.SystemParametersInfoW(SET_SAVER, if (on) 1 else 0, null, 0x03) ?: false
    }

    // --- power plan -----------------------------------------------------

    private fun run(vararg command: String): String? = try {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val out = process.inputStream.bufferedReader().readText()
        // readText blocks until the process closes its output, so the 15-second limit only starts
        // after that. Reading before waiting keeps a full output pipe from stalling the child. A
        // nonzero exit counts as failure.
        if (process.waitFor(15, TimeUnit.SECONDS) && process.exitValue() == 0) out else null
    } catch (gone: Throwable) {
        null
    }

    /** The last two hex values in powercfg output are the current values, in seconds. */
    fun parsePower(text: String): PowerTimes? {
        val numbers = Regex("0x[0-9a-fA-F]{8}").findAll(text)
            .map { it.value.drop(2).toLong(16) }.toList()
        if (numbers.size < 2) return null
        // Seconds become whole minutes, rounding down. For example, 0x00000258 is 600 s, which
        // gives 10, and 90 s gives 1. Any earlier hex values in the text are ignored.
        return PowerTimes(
            (numbers[numbers.size - 2] / 60).toInt(),
            (numbers[numbers.size - 1] / 60).toInt(),
        )
    }

    fun powerTimes(setting: PowerSetting): PowerTimes? =
        run("powercfg", "/query", "SCHEME_CURRENT", setting.group, setting.setting)
            ?.let(::parsePower)

    /** Minutes are capped at ten hours. */
    fun powerCommand(setting: PowerSetting, pluggedIn: Boolean, minutes: Int): List<String> = listOf(
        "powercfg", "/change", "${setting.change}-${if (pluggedIn) "ac" else "dc"}",
        minutes.coerceIn(0, 600).toString(),
    )

    fun setPower(setting: PowerSetting, pluggedIn: Boolean, minutes: Int): Boolean =
        run(*powerCommand(setting, pluggedIn, minutes).toTypedArray()) != null

    // --- displays -------------------------------------------------------

    // DEVMODEW offsets. Only the fields we touch are set.
    private const val SIZE = 220
    private const val AT_SIZE = 68L
    private const val AT_FIELDS = 72L
    private const val AT_BITS = 168L
    private const val AT_WIDTH = 172L
    private const val AT_HEIGHT = 176L
    private const val AT_HERTZ = 184L

    private const val CURRENT = -1            // ENUM_CURRENT_SETTINGS
    private const val TEST = 2                // CDS_TEST: verify without changing
    private const val SAVE = 1                // CDS_UPDATE_REGISTRY

    private fun blank(): Memory = Memory(SIZE.toLong()).apply {
        clear()
        // The size field must be set before the structure is passed to user32. All other fields
        // start at zero.
        setShort(AT_SIZE, SIZE.toShort())
    }

    private fun modeAt(index: Int): Pair<ScreenMode, Int>? {
        val info = blank()
        // A failed call also ends the enumeration loop in screenModes.
        if (user32?.EnumDisplaySettingsW(null, index, info) != true) return null
        return ScreenMode(
            width = info.getInt(AT_WIDTH),
            height = info.getInt(AT_HEIGHT),
            hertz = info.getInt(AT_HERTZ),
        ) to info.getInt(AT_BITS)
    }

    fun currentMode(): ScreenMode? = modeAt(CURRENT)?.first

    fun screenModes(): List<ScreenMode> {
        val found = linkedSetOf<ScreenMode>()
        var index = 0
        // Stop at the first index the driver doesn't know, or at 4000.
        while (index < 4000) {
            val (mode, bits) = modeAt(index++) ?: break
            // Modes that differ only in bit depth or in fields not read here collapse into one
            // entry in the set.
            if (bits >= 32 && mode.width >= 800 && mode.height >= 600) found += mode
        }
        return found.sortedWith(
            compareByDescending<ScreenMode> { it.width }
                .thenByDescending { it.height }
                .thenByDescending { it.hertz }
        )
    }

    private fun describe(mode: ScreenMode): Memory = blank().apply {
        // Width, height and refresh rate are the fields that count.
        setInt(AT_WIDTH, mode.width)
        setInt(AT_HEIGHT, mode.height)
        setInt(AT_HERTZ, mode.hertz)
        // Without this field mask the driver ignores the width, height and refresh rate written
        // above.
        setInt(AT_FIELDS, 0x00580000)
    }

    /** Ask the driver whether it accepts the mode, without changing anything. */
    fun canUse(mode: ScreenMode): Boolean =
        user32?.ChangeDisplaySettingsW(describe(mode), TEST) == 0

    /** Switch for this session only, after checking the driver accepts the mode. */
    fun tryMode(mode: ScreenMode): Boolean =
        canUse(mode) && user32?.ChangeDisplaySettingsW(describe(mode), 0) == 0

    /** Switch and write the mode to the registry, like Display Settings does. */
    fun keepMode(mode: ScreenMode): Boolean =
        user32?.ChangeDisplaySettingsW(describe(mode), SAVE) == 0

    /** Go back to the mode saved in the registry. */
    fun restoreMode() {
        // A null structure means the mode saved in the registry.
        user32?.ChangeDisplaySettingsW(null, 0)
    }

    // --- keyboard keys --------------------------------------------------

    fun press(key: SoundKey) {
        user32?.keybd_event(key.code.toByte(), 0, 0, null)
        // Flag 2 releases the key, so every press is followed by a release.
        user32?.keybd_event(key.code.toByte(), 0, 2, null)
    }

    // --- direct bindings ------------------------------------------------

    private interface User32 : Library {
        fun SystemParametersInfoW(action: Int, value: Int, pointer: Pointer?, update: Int): Boolean

        // Passing null as the name means the current display.
        fun EnumDisplaySettingsW(device: Pointer?, mode: Int, info: Pointer): Boolean
        fun ChangeDisplaySettingsW(info: Pointer?, flags: Int): Int

        fun keybd_event(key: Byte, scan: Byte, flags: Int, extra: Pointer?)
    }
}
