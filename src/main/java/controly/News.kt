package controly

import javax.xml.parsers.DocumentBuilderFactory

/**
 * The news ticker: reads the public RSS / Atom feed of a news outlet, or a feed
 * link the parent gives, and turns it into headlines for one line.
 */
object News {

    /** The prompt for when there is no feed link to read. */
    const val NO_LINK = "Add your news feed link in Settings."

    /** The "fetch this link instead" entry, beside the fixed list and the automatic. */
    const val OWN = "OWN"

    val sources: List<NewsSource> = listOf(
        NewsSource("GB", "United Kingdom", "BBC News", "https://feeds.bbci.co.uk/news/rss.xml"),
        NewsSource("IE", "Ireland", "RTÉ News", "https://www.rte.ie/feeds/rss/?index=/news/"),
        NewsSource("US", "United States", "NPR", "https://feeds.npr.org/1001/rss.xml"),
        NewsSource("AU", "Australia", "ABC News", "https://www.abc.net.au/news/feed/51120/rss.xml"),
        NewsSource("NZ", "New Zealand", "RNZ", "https://www.rnz.co.nz/rss/national.xml"),
        NewsSource("AT", "Austria", "ORF", "https://rss.orf.at/news.xml"),
        NewsSource("BE", "Belgium", "VRT NWS", "https://www.vrt.be/vrtnws/nl.rss.articles.xml"),
        NewsSource("BR", "Brazil", "G1", "https://g1.globo.com/rss/g1/"),
        NewsSource("CH", "Switzerland", "SRF", "https://www.srf.ch/news/bnf/rss/1646"),
        NewsSource("CZ", "Czechia", "ČT24", "https://ct24.ceskatelevize.cz/rss/hlavni-zpravy"),
        NewsSource("DE", "Germany", "Tagesschau", "https://www.tagesschau.de/index~rss2.xml"),
        NewsSource("DK", "Denmark", "DR", "https://www.dr.dk/nyheder/service/feeds/allenyheder"),
        NewsSource("ES", "Spain", "El País", "https://feeds.elpais.com/mrss-s/pages/ep/site/elpais.com/portada"),
        NewsSource("FI", "Finland", "Yle", "https://feeds.yle.fi/uutiset/v1/majorHeadlines/YLE_UUTISET.rss"),
        NewsSource("FR", "France", "Franceinfo", "https://www.francetvinfo.fr/titres.rss"),
        NewsSource("GR", "Greece", "ERT News", "https://www.ertnews.gr/feed/"),
        NewsSource("HU", "Hungary", "Telex", "https://telex.hu/rss"),
        NewsSource("IN", "India", "The Hindu", "https://www.thehindu.com/news/national/feeder/default.rss"),
        NewsSource("IT", "Italy", "ANSA", "https://www.ansa.it/sito/ansait_rss.xml"),
        NewsSource("JP", "Japan", "NHK", "https://www.nhk.or.jp/rss/news/cat0.xml"),
        NewsSource("NL", "Netherlands", "NOS", "https://feeds.nos.nl/nosnieuwsalgemeen"),
        NewsSource("NO", "Norway", "NRK", "https://www.nrk.no/toppsaker.rss"),
        NewsSource("PL", "Poland", "TVN24", "https://tvn24.pl/najnowsze.xml"),
        NewsSource("PT", "Portugal", "RTP", "https://www.rtp.pt/noticias/rss"),
        NewsSource("RO", "Romania", "Digi24", "https://www.digi24.ro/rss"),
        NewsSource("SE", "Sweden", "SVT", "https://www.svt.se/nyheter/rss.xml"),
    )

    /** "" is Automatic, then the outlets' codes, then OWN for the parent's own link. */
    val choices: List<String> = listOf("") + sources.map { it.code } + OWN

    /** At most this many headlines: a ticker, not a feed reader. */
    private const val MOST = 25

    /**
     * Not for a home: a screen the whole house looks at must hold nothing obscene
     * or violent. A headline matching any of these words is dropped rather than shown.
     */
    private val notForHome = Regex(
        "\\b(sex|sexual|sexually|sexy|porn|porno|pornography|xxx|nude|nudes|nudity|" +
            "naked|topless|erotic|escort|escorts|rape|raped|rapes|rapist|molest|molested|" +
            "paedophile|pedophile|paedophilia|pedophilia|incest|bestiality|fetish|onlyfans|" +
            "orgy|brothel|prostitute|prostitution|beheading|beheaded|mutilated|dismembered|" +
            "fuck|fucking|shit|cunt|casino|betting|jackpot|viagra|horoscope|horoscopes)\\b",
        RegexOption.IGNORE_CASE,
    )

    /** The credit line: the headlines belong to the outlet named on the ticker. */
    const val CREDIT =
        "News ticker headlines belong to the news outlet named on the ticker, and come from " +
            "its own public news feed."

    /** What the feed's website can see while the ticker is on. */
    const val PRIVACY =
        "With the news ticker switched on, Controly reads the public news feed of the outlet " +
            "for the chosen country, or your own link, every 15 minutes or so. That website " +
            "sees your internet address, as any website does; nothing about you is sent. " +
            "The ticker is switched off until you turn it on."

    /** A short note on where the headlines come from. */
    const val NOTE =
        "Headlines come from the news outlet's own public feed. Controly doesn't choose " +
            "or check them. The ticker is hidden on children's profiles."

    /**
     * The outlet a choice reads. A code it doesn't know falls back to the device
     * country's outlet, then to the first; OWN is handled in [source].
     */
    private fun listed(chosen: String, device: String): NewsSource =
        sources.firstOrNull { it.code == chosen }
            ?: sources.firstOrNull { it.code.equals(device, true) }
            ?: sources.first()

    /**
     * The feed to read, or null when there is none: OWN with an empty or unsafe
     * link. For OWN the link's host, without "www." and cut to 40 characters,
     * becomes the ticker's label.
     */
    fun source(chosen: String, device: String, ownLink: String): NewsSource? {
        if (chosen != OWN) return listed(chosen, device)
        val link = cleanLink(ownLink)
        if (link.isEmpty()) return null
        val host = runCatching { java.net.URI(link).host }.getOrNull().orEmpty()
            .removePrefix("www.")
        return NewsSource(OWN, "Your own link", host.take(40), link)
    }

    /** The choice, in words; Automatic shows which outlet it resolves to here. */
    fun name(chosen: String, device: String): String = when (chosen) {
        OWN -> "Your own link"
        "" -> listed("", device).let { "Automatic (${it.country}: ${it.outlet})" }
        else -> listed(chosen, device).let { "${it.country}: ${it.outlet}" }
    }

    /**
     * What Settings accepts from the parent as their own feed: http or https,
     * always made https, no user info, a host with a dot, at most 300 characters,
     * no whitespace. Trimmed; empty when not acceptable.
     */
    fun cleanLink(typed: String): String {
        val text = typed.trim()
        if (text.isEmpty() || text.length > 300 || text.any { it.isWhitespace() }) return ""
        val link = when {
            text.startsWith("https://", ignoreCase = true) -> "https://" + text.substring(8)
            text.startsWith("http://", ignoreCase = true) -> "https://" + text.substring(7)
            // Another scheme is refused; a schemeless answer gets https assumed.
            text.contains("://") -> return ""
            else -> "https://$text"
        }
        val uri = runCatching { java.net.URI(link) }.getOrNull() ?: return ""
        return if (uri.host.orEmpty().contains('.') && uri.userInfo == null) link else ""
    }

    /** A headline with its markup, edges and character tricks taken off. */
    fun clean(title: String): String =
        title.replace(Regex("<[^<>]{0,200}>"), "")
            .replace(Regex("[\\p{Cntrl}\\u200B-\\u200F\\u2028-\\u202E\\u2066-\\u2069]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()

    /** Cleaned, minus anything unsuitable, too short or long, or already kept; capped at [MOST]. */
    fun tidy(titles: List<String>): List<Headline> {
        val seen = HashSet<String>()
        val kept = ArrayList<Headline>()
        for (t in titles) {
            if (kept.size >= MOST) break
            val title = clean(t)
            if (title.length !in 6..220) continue
            if (notForHome.containsMatchIn(title)) continue
            // Near-duplicates share a key: lower case, accents split off, letters and digits only.
            val key = java.text.Normalizer.normalize(
                title.lowercase(java.util.Locale.ROOT), java.text.Normalizer.Form.NFD
            ).filter { it.isLetterOrDigit() }.take(60)
            if (seen.add(key)) kept += Headline(title)
        }
        return kept
    }

    /**
     * A feed's own timestamp, in epoch milliseconds, read as an RFC 822 style or
     * ISO 8601 date; null when it doesn't read as either.
     */
    fun storyTime(text: String): Long? {
        val said = text.trim()
        if (said.isEmpty()) return null
        val iso = said.replace(Regex("\\.\\d+(?=Z|[+-]|$)"), "")
            .replace(Regex("Z$"), "+0000")
            .replace(Regex("([+-]\\d\\d):(\\d\\d)$"), "$1$2")
        val ways = listOf(
            "EEE, d MMM yyyy HH:mm:ss Z" to said,
            "EEE, d MMM yyyy HH:mm:ss z" to said,
            "d MMM yyyy HH:mm:ss Z" to said,
            "yyyy-MM-dd'T'HH:mm:ssZ" to iso,
        )
        for ((shape, value) in ways) {
            val position = java.text.ParsePosition(0)
            val time = java.text.SimpleDateFormat(shape, java.util.Locale.US)
                .parse(value, position)
            // Only a parse that used up the whole text counts.
            if (time != null && position.index == value.length) return time.time
        }
        return null
    }

    private fun local(element: org.w3c.dom.Element): String = element.tagName.substringAfter(':')

    private fun childElements(element: org.w3c.dom.Element): List<org.w3c.dom.Element> {
        val nodes = element.childNodes
        return (0 until nodes.length).mapNotNull { nodes.item(it) as? org.w3c.dom.Element }
    }

    /**
     * The titles out of one RSS 2.0 / RDF / Atom document. Anything that isn't one
     * of those feed shapes, holds a null byte, a DOCTYPE before the root or an
     * ENTITY anywhere is refused before it is parsed.
     *
     * A story dated more than a week before [now] is cut; a story with no date,
     * or a date that doesn't read, is kept.
     */
    fun read(feed: ByteArray, now: Long): List<Headline> {
        val look = String(feed, Charsets.ISO_8859_1)
        require('\u0000' !in look) { "Not a feed this reads." }
        // The opening: the outer element must be one of the feed shapes named, no
        // DOCTYPE may come before it and no ENTITY may appear anywhere.
        // Comments and processing instructions are taken out first, so a tag inside one isn't
        // taken for the root.
        val opening = look.replace(Regex("<!--[\\s\\S]*?-->|<\\?[\\s\\S]*?\\?>"), "")
        val root = Regex("<(rss|feed|rdf:RDF)[\\s>]").find(opening)
            ?: throw IllegalArgumentException("That isn't a news feed.")
        val head = opening.substring(0, root.range.first)
        require(!head.contains("<!DOCTYPE", true) && !look.contains("<!ENTITY", true)) {
            "Not a feed this reads."
        }
        val document = DocumentBuilderFactory.newInstance().apply {
            runCatching { isExpandEntityReferences = false }
        }.newDocumentBuilder().parse(java.io.ByteArrayInputStream(feed))

        val items = document.getElementsByTagName("*")
        val titles = ArrayList<String>()
        for (index in 0 until items.length) {
            val item = items.item(index) as? org.w3c.dom.Element ?: continue
            if (local(item) != "item" && local(item) != "entry") continue
            val children = childElements(item)
            val dated = children.firstOrNull { local(it) in setOf("pubDate", "date", "published", "updated") }
                ?.textContent
            val at = dated?.let { storyTime(it) }
            if (at != null && now - at > 7L * 24 * 60 * 60 * 1000) continue
            children.firstOrNull { it.tagName == "title" || it.tagName == "atom:title" }
                ?.textContent?.let { titles += it }
        }
        return tidy(titles)
    }

    /** Headlines on one ticker line, joined by bullets. */
    fun line(headlines: List<Headline>): String = headlines.joinToString("     •     ") { it.title }
}
