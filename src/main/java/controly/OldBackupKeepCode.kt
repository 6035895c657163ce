package controly

/** Keep a copy of this computer's recovery code with the support service, or have it removed. */
internal suspend fun oldBackupKeepCode(kept: Boolean) {
    // kept is the current state; the service is asked for the opposite.
    OnlineBackup.keepCode(!kept)
}
