package controly

// The things we have to be able to do on whatever PC we're running on.
interface PcControls {
    /**
     * There are three answers here: true, false, or null. Callers have to handle null separately
     * from off.
     */
    fun screensaverOn(): Boolean?
    fun setScreensaver(on: Boolean): Boolean

    // ── sleep and screen-off times ──────────────────────────────────────
    fun powerTimes(setting: PowerSetting): PowerTimes?
    fun setPower(setting: PowerSetting, pluggedIn: Boolean, minutes: Int): Boolean

    // ── screen modes ────────────────────────────────────────────────────
    fun currentMode(): ScreenMode?
    fun screenModes(): List<ScreenMode>
    fun tryMode(mode: ScreenMode): Boolean
    fun keepMode(mode: ScreenMode): Boolean
    fun restoreMode()

    // ── sound and keys ──────────────────────────────────────────────────
    fun press(key: SoundKey)

    // ── open something by name ──────────────────────────────────────────
    fun open(command: List<String>): Boolean

    // Open a page on the regular browser.
    fun browse(address: String): Boolean =
        open(listOf("rundll32.exe", "url.dll,FileProtocolHandler", address))

    // ── the pointer reaching into the web page ──────────────────────────
    fun pointer(ask: PointerAsk): String? {
        // This is the default for any PC that doesn't override it. It always returns this text and
        // never null.
        return "There's no web page in front on the PC."
    }
}
