package controly

import org.json.JSONObject

// Everything the PC does, gathered in one place.
class PcSide(
    // Which PC we're running on.
    val controls: PcControls = ThisPc,

    // Look up what's installed.
    val apps: () -> List<WindowsApp> = { scanWindowsApps() },

    // What backups send to and read from.
    val send: (String) -> Unit = { OnlineBackup.send(it) },
    val fetch: () -> String = { OnlineBackup.fetch() },

    // Ask whether there's something newer.
    val look: () -> UpdateInfo? = { AppUpdater.check() },

    // Whether restoring codes may be used. A function rather than the
    // answer, so it's asked when it's used.
    val canBackUp: () -> Boolean = { Restore.canUseCodes },

    // What the licence says. A function because it can change while
    // this is running.
    val paid: () -> Boolean = { Licence.core.licensed },

    // How long anything changed is given to come back on its own.
    val revertAfter: Long = 15_000,

    // Run the health checks.
    val health: (HealthInput) -> JSONObject = { Health.run(it) },

    // Look at what runs with the computer.
    val startup: Startup = ThisStartup,

    // Read the crash log.
    val crashes: () -> CrashFiles = { CrashLog.files },

    // Change sleep and screen times.
    val power: PowerControls = ThisPower
)
