package controly

/**
 * A one-shot request for the name card: show this profile the hello screen once,
 * optionally as a birthday greeting.
 */
class WelcomeRequest(val profile: Profile, val birthday: Boolean)
