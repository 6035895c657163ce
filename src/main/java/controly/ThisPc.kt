/*
 * Routes the PcControls calls for this computer to WindowsControl, except launching a program,
 * which starts a process here, and browsing and pointer requests, which go to BrowserControl, with
 * browsing handed this object's open as its launcher.
 */
package controly

object ThisPc : PcControls {
    override fun screensaverOn() = WindowsControl.screensaverOn()
    override fun setScreensaver(on: Boolean) = WindowsControl.setScreensaver(on)
    override fun powerTimes(setting: PowerSetting) = WindowsControl.powerTimes(setting)
    override fun setPower(setting: PowerSetting, pluggedIn: Boolean, minutes: Int) =
        WindowsControl.setPower(setting, pluggedIn, minutes)
    override fun currentMode() = WindowsControl.currentMode()
    override fun screenModes() = WindowsControl.screenModes()
    override fun tryMode(mode: ScreenMode) = WindowsControl.tryMode(mode)
    override fun keepMode(mode: ScreenMode) = WindowsControl.keepMode(mode)
    override fun restoreMode() = WindowsControl.restoreMode()
    override fun press(key: SoundKey) = WindowsControl.press(key)
    /**
     * Returns true once the process starts, without waiting for it, and false when starting
     * throws.
     */
    override fun open(command: List<String>) = runCatching { ProcessBuilder(command).start() }.isSuccess
    override fun browse(address: String) = BrowserControl.openFullScreen(address, ::open)
    override fun pointer(ask: PointerAsk) = BrowserControl.pointer(ask)
}
