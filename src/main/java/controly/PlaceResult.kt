/*
 * Holds one place lookup result; description joins non-blank name, region and country with commas.
 */
package controly

data class PlaceResult(
    val name: String,
    val region: String,
    val country: String,
    val latitude: Double,
    val longitude: Double,
) {
    val description: String get() = listOf(name, region, country).filter { it.isNotBlank() }.joinToString(", ")
}
