package controly

// The function form of Store.saved, as the activity log, weekly report and household sync call
// it. It lives here because Saved.kt holds the Saved class.
fun saved(store: Store, key: String): String = store.saved(key)
