package controly

/** The sleep timer's lengths, in minutes, as the remote offers them. */
val sleepChoices = listOf(15, 30, 45, 60, 90, 120)
