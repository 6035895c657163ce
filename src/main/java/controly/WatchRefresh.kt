package controly

/** One recheck of the licence for the watcher. */
suspend fun watchRefresh(core: LicenceCore) = core.refresh()
