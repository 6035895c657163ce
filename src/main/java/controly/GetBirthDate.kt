package controly

// Function form of [Profile.birthDate], as the restore code calls it.
fun getBirthDate(p: Profile): String = p.birthDate
