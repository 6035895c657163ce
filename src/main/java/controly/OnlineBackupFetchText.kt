package controly

/** Fetch this PC's online backup. */
suspend fun onlineBackupFetchText(): String = OnlineBackup.fetch()
