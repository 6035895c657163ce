package controly

/** One way into the radio on the Radio page: its id for [searchStations], icon and words. */
internal class RadioChoice(val id: String, val icon: String, val label: String)
