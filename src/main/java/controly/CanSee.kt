package controly

/**
 * Whether [profile] may be opened without its PIN under the [rules] of who is signed in now: it
 * has no PIN or doesn't ask for it, it is that same person, or that person is the owner or an
 * adult.
 */
fun canSee(profile: Profile, rules: Profile?): Boolean =
    profile.pinHash.isEmpty() || !profile.askPin ||
        rules != null && (rules.id == profile.id || rules.owner || rules.admin)
