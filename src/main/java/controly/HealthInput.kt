package controly

import java.io.File

/**
 * Everything the health checks need. [cameras] are the camera profiles to check, [crashes] the
 * recorded crashes, and [backup] the backup state, or null when there is none.
 */
class HealthInput(
    val version: String,
    val update: String, val iptvAddress: String,
    val folders: List<Pair<String, String>>, val dataFolder: File,
    val webRemote: String, val profiles: Int,
    val cameras: List<Camera> = emptyList(),
    val crashes: List<CrashEntry> = emptyList(),
    val backup: BackupState? = null
)
