package controly

/** Whether this profile has a PIN of its own. */
val Profile.hasPin: Boolean get() = pinHash.isNotEmpty()
