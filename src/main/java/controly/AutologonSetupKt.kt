@file:JvmName("AutologonSetupKt")

package controly

/**
 * The one shared instance, using the default folder, Microsoft's download, PowerShell's signature
 * check and launching as an administrator.
 */
val ThisAutologon: AutologonSetup = AutologonSetup()

/** What the web page shows: Microsoft's Autologon is only set up at the PC. */
const val AUTOLOGON_WEB_NOTE = "At the PC, open Settings, Windows, then \"Set up with Microsoft Autologon\". It is only ever set up at the PC, because it needs Windows' permission and your Windows password there, which you type into Microsoft's window, never into this page."

/** What Microsoft Autologon is and what happens when it is fetched. */
const val AUTOLOGON_EXPLAINED = "Microsoft Autologon is a small program from Microsoft that makes Windows sign in by itself. Controly TV doesn't include it. Pressing the button below fetches it from Microsoft (download.sysinternals.com), checks that it is signed by Microsoft and keeps it in Controly TV's own folder. Its own window then asks Windows for permission, shows Microsoft's terms for you to read and agree to, and asks for your Windows user name and password. Type them there: Controly TV never sees them."
