package controly

/**
 * vlcAtStart begins true, so no restart is reported until startup records VLC as missing.
 */
object ExtraPrograms {

    val installer = ProgramInstaller()

    /** Whether VLC was there when the app started. */
    var vlcAtStart = true

    /** True when VLC was not there at start but its folder is there now, so a restart is needed. */
    fun vlcNeedsRestart(): Boolean = !Vlc.found && !vlcAtStart && Vlc.folder() != null
}
