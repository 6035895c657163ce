package controly

/**
 * The parts a description is built from: the where, when, who, and any extras.
 * Defaults to a day meadow with nobody and no extras.
 */
data class Scene(
    val place: String = "meadow",
    val time: String = "day",
    val who: List<String> = emptyList(),
    val extras: List<String> = emptyList(),
)
