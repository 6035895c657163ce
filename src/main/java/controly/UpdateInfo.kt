package controly

/** One release named by `latest.json`: its code and name, the zip beside it, and what proves it. */
class UpdateInfo(
    val code: Long,
    val name: String,
    val file: String,
    val sha256: String,
    val size: Long,
    val signature: String,
)
