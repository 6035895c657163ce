package controly

/** A refresh action: its title and the note it shows. */
enum class IptvRefresh(val title: String, val done: String) {
    /**
     * title names the action; done is the note shown for it.
     */
    Catalog("Channels and categories", "Channels and categories will be fetched again."),
    Guide("TV guide", "The TV guide will be fetched again."),
    Logos("Channel logos", "Channel logos will be fetched again."),
}
