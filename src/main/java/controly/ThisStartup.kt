package controly

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg

/** Starts this program with Windows through the Run key and reads whether Windows
 *  signs in by itself. A registry failure is answered with null or false rather
 *  than a crash. */
object ThisStartup : Startup {

    /**
     * A Run entry under the current user starts the program for this user only and needs no
     * administrator rights.
     */
    private const val RUN = "Software\\Microsoft\\Windows\\CurrentVersion\\Run"
    /**
     * The value name marks this program's entry. Changing it would leave an older entry behind.
     */
    private const val NAME = "Controly TV"
    private const val WINLOGON = "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\Winlogon"

    /** The packaged .exe this program runs from, or null when it isn't one. */
    override fun program(): String? =
        System.getProperty("jpackage.app-path")?.takeIf { it.endsWith(".exe", true) }

    override fun runCommand(): String? = runCatching {
        if (Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, RUN, NAME))
            Advapi32Util.registryGetStringValue(WinReg.HKEY_CURRENT_USER, RUN, NAME)
        else null
    }.getOrNull()

    /**
     * Null removes the entry. Removing an entry that isn't there still counts as success.
     */
    override fun setRunCommand(command: String?): Boolean = runCatching {
        if (command != null)
            Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, RUN, NAME, command)
        else if (Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, RUN, NAME))
            Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, RUN, NAME)
    }.isSuccess

    /**
     * Null means the registry couldn't be read. False means AutoAdminLogon is missing or set to
     * something other than "1".
     */
    override fun autoSignIn(): Boolean? = runCatching {
        Advapi32Util.registryValueExists(WinReg.HKEY_LOCAL_MACHINE, WINLOGON, "AutoAdminLogon") &&
            Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, WINLOGON, "AutoAdminLogon") == "1"
    }.getOrNull()
}
