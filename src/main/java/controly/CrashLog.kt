package controly

import java.io.File

/** Where this TV keeps its crash reports: `crashes` beside the settings file. */
object CrashLog {
    @Volatile
    var files: CrashFiles =
        CrashFiles(File(System.getenv("APPDATA") ?: System.getProperty("user.home"), "ControlyTV/crashes"))
        private set

    /** Called as the store opens, so the reports sit in its folder and erasing the TV removes them. */
    fun attach(folder: File) {
        files = CrashFiles(File(folder, "crashes"))
    }
}
