/*
 * Builds the list of suggested free programme-guide feeds and orders it for a viewer's country.
 * One fixed entry comes first, then one entry per country-and-site pair, with the site code placed
 * into a shared address pattern. The country-sorted overload reorders this shared list without
 * changing it, using countryName from the Free TV helpers to order the remaining countries.
 */
package controly

const val GUIDE_LIST_NOTICE =
    "These free guides are run by other people. Controly TV doesn't run, check or supply them. " +
    "We found nothing on their pages that clearly lets apps use them, so read the guide's own " +
    "rules and only add it if you're happy that you may use it. A guide can change or stop at " +
    "any time."

private const val FREEVIEW_SAYS =
    "Its own page describes it as being for personal use. The listings are collected from public websites."
private const val EPGSHARE_SAYS =
    "Its own page calls it free EPG \"for LEGAL use only\". We found no licence for the listings."

/**
 * Each pair becomes one entry, so "GB" to "UK1" gives an address ending epg_ripper_UK1.xml.gz; GB
 * therefore has two entries, the fixed one and this one.
 */
val suggestedGuides: List<SuggestedGuide> =
    listOf(
        SuggestedGuide("Freeview-EPG (free-to-air TV and radio)", "GB",
            "https://raw.githubusercontent.com/dp247/Freeview-EPG/master/epg.xml", FREEVIEW_SAYS)
    ) + listOf(
        "GB" to "UK1", "IE" to "IE1", "US" to "US2", "CA" to "CA2",
        "AU" to "AU1", "NZ" to "NZ1", "DE" to "DE1", "ES" to "ES1",
        "FR" to "FR1", "IT" to "IT1", "NL" to "NL1", "PL" to "PL1",
        "PT" to "PT1", "ZA" to "ZA1", "IN" to "IN1"
    ).map { (country, site) ->
        SuggestedGuide("epgshare01", country,
            "https://epgshare01.online/epgshare01/epg_ripper_$site.xml.gz", EPGSHARE_SAYS)
    }

/** Guides for the given country first, the rest by country name. */
fun suggestedGuides(country: String): List<SuggestedGuide> =
    suggestedGuides.sortedWith(
        compareBy({ it.country != country.uppercase() }, { countryName(it.country) })
    )
