package controly

import java.io.File

/** This PC's licence: the one [LicenceCore], its file in the store's folder. */
object Licence {
    /** Set by the store as it opens, before the core is first made. */
    @Volatile
    var folder: File = File(System.getenv("APPDATA") ?: System.getProperty("user.home"), "ControlyTV")

    /**
     * Made on first use. The device is a hash of the machine's id, falling back to the computer
     * and user name the way the backup's own id does, so a token works on this PC alone.
     */
    val core: LicenceCore by lazy {
        val machine = OnlineBackup.machineGuid
            ?: "${System.getenv("COMPUTERNAME") ?: ""}|${System.getProperty("user.name")}"
        LicenceCore(File(folder, "licence.json"), LicenceCore.deviceHash(machine), version = AppUpdater.currentName)
    }
}
