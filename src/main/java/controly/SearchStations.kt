package controly

/** Hledá stanice: pro "search" podle dotazu, pro "tag:" podle žánru a země, jinak podle země. */
internal suspend fun searchStations(choice: String, page: RadioPage, country: String): List<RadioStation>? =
  when {
    // Free-text search does not use the selected country.
    choice == "search" -> RadioBrowser.search(name = page.query, countryCode = "")
    // E.g. "tag:jazz" searches tag "jazz" within the country.
    choice.startsWith("tag:") -> RadioBrowser.search(tag = choice.removePrefix("tag:"), countryCode = country)
    else -> RadioBrowser.search(countryCode = country)
  }
