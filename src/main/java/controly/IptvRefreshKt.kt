/*
 * Maps each refresh action to its work: catalog and guide refetch through the library, while logos
 * clear cached images.
 */
@file:JvmName("IptvRefreshKt")

package controly

/** Redo one kind of fetch. */
fun AppModel.refreshIptv(what: IptvRefresh) {
    when (what) {
        IptvRefresh.Catalog -> library.refreshCatalog()
        IptvRefresh.Guide -> library.refreshGuide()
        IptvRefresh.Logos -> Images.clear()
    }
}
