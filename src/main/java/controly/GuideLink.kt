package controly

import java.net.URL

/**
 * A TV guide's id and the address it is fetched from.
 */
data class GuideLink(
    val id: String,
    val link: String,
) {
    /** The guide's host, plus its file name when that is an .xml or .gz file. */
    val shownAs: String
        get() {
            // A link that can't be read shows a generic label instead.
            return runCatching {
                // A malformed link throws here, and runCatching turns that into the "TV guide"
                // label.
                val address = URL(link)
                // This is empty when the path ends in '/', and then only the host is shown.
                val file = address.path.substringAfterLast('/')
                val via = if (file.endsWith(".xml") || file.endsWith(".gz")) " · $file" else ""
                "${address.host}$via"
            }.getOrDefault("TV guide")
        }
}
