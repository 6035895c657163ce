package controly

// Function form of [Profile.withBirthDate], as the restore code calls it.
fun withBirthDate(p: Profile, date: String): Profile = p.withBirthDate(date)
