package controly

/** The screen-off and sleep delays offered for the PC's power plan, in minutes; 0 is never. */
val minuteChoices = listOf(0, 1, 2, 3, 5, 10, 15, 20, 30, 45, 60, 120, 180, 300)
