package controly

/** A child's profile: one that isn't a grown-up's. */
val Profile.isKid: Boolean get() = !admin
