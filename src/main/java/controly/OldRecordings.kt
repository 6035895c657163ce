package controly

import java.io.File

/** Tells the recordings this app made apart from the ones another app made, and
 *  deletes only the ones this app made once they have been kept as long as the
 *  user asked, so nothing another app made is ever touched. */
object OldRecordings {
    private const val KEY = "recorded_files"

    /** The recordings this app made, as absolute paths. Another app's
     *  recordings in the same folder are never in it. */
    fun known(store: Store): List<String> =
        (store.allData()[KEY] as String?).orEmpty().split('\n').filter { it.isNotBlank() }

    /** Remembers these recordings as this app's, so a later sweep knows them
     *  and no other app's recording in the folder is ever swept away. */
    fun remember(store: Store, files: List<File>) {
        val have = known(store)
        val more = files.map { it.absolutePath }.filter { it !in have }
        if (more.isEmpty()) return
        // Paths already listed are skipped. Only the 500 newest are kept, and one pushed off the
        // list is never swept.
        store.putData(KEY, (have + more).takeLast(500).joinToString("\n"))
    }

    /** Deletes the recordings this app made that are older than the keep time,
     *  and only the ones this app made, however old another app's recordings
     *  are. Returns how many were deleted. */
    fun clean(store: Store, now: Long = System.currentTimeMillis()): Int {
        val days = store.prefs.recordKeepDays
        // Zero or fewer days means keep forever.
        if (days <= 0) return 0
        // For example, 7 days is 604,800,000 ms. The 24L keeps the product in Long.
        val cutoff = now - days * 24L * 60 * 60 * 1000
        val old = known(store).map { File(it) }
            .filter { it.isFile && it.lastModified() < cutoff }
        // count only the files actually deleted, then drop every path that no
        // longer exists from the list
        val gone = old.count { it.delete() }
        // The list is only rewritten when something was deleted. It then also drops paths removed
        // by other means.
        if (gone > 0) {
            val kept = known(store).filter { File(it).isFile }
            store.putData(KEY, kept.joinToString("\n"))
            Notifications.add("🧹 Deleted $gone old recording${if (gone == 1) "" else "s"}", true)
        }
        return gone
    }
}
