package controly

/** Výchozí typ obsahu položky mřížky: žádný. */
private object NoContentType : (Any?) -> Any? {
  /**
   * Every item gets null, so no item differs by content type.
   */
  override fun invoke(it: Any?): Any? = null
}
