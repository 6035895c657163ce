package controly

/** A suggested official guide for a country. */
class SuggestedGuide(
    /** Who makes the guide. */
    val provider: String,
    /** The country code it applies to. */
    val country: String,
    /** The page where the guide lives. */
    val link: String,
    /** A short line about what the guide covers. */
    val says: String,
) {
    /** The country name and the provider, e.g. "New Zealand · Provider". */
    val label: String get() = "${countryName(country)} · $provider"
}
