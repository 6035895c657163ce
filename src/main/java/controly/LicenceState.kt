package controly

/**
 * Where the licence stands right now.
 */
sealed class LicenceState {
    /** Still working out where we stand. */
    object Checking : LicenceState()

    /** The licence can't be checked without a connection. */
    object NeedsInternet : LicenceState()

    /** Inside the trial, with [daysLeft] days to go. */
    data class Trial(val daysLeft: Int) : LicenceState()

    /** Trial over and no active licence. */
    object Expired : LicenceState()

    /** A valid licence is held on this device. */
    object Licensed : LicenceState()
}
