package controly

import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

/** The crash reports kept in [folder], one text file each, named by the time of the crash. */
class CrashFiles(val folder: File) {

    /** Newest first, so the first is the latest crash. */
    fun list(): List<CrashEntry> =
        folder.listFiles { f -> f.isFile && f.name.startsWith("crash-") && f.name.endsWith(".txt") }.orEmpty()
            .mapNotNull { f ->
                runCatching {
                    val text = f.readText()
                    val id = f.nameWithoutExtension
                    CrashEntry(id, id.removePrefix("crash-").toLongOrNull() ?: f.lastModified(), text.lineSequence().first(), text)
                }.getOrNull()
            }
            .sortedByDescending { it.time }

    fun clear() {
        folder.listFiles { f -> f.isFile && f.name.startsWith("crash-") }.orEmpty().forEach { it.delete() }
    }

    /**
     * Keep a report of [error]. Sign-ins are taken out of any addresses in it first, as the
     * privacy text promises, since an IPTV or camera address can carry a name and password.
     */
    fun write(error: Throwable, thread: String = Thread.currentThread().name) {
        val time = System.currentTimeMillis()
        val trace = StringWriter().also { error.printStackTrace(PrintWriter(it)) }.toString()
        val text = scrub("$error\nControly TV ${AppUpdater.currentName}, ${System.getProperty("os.name")}, thread $thread\n\n$trace")
        runCatching {
            folder.mkdirs()
            File(folder, "crash-$time.txt").writeText(text)
        }
    }

    companion object {
        /** Drops `user:password@` from addresses and the values of sign-in fields in their queries. */
        fun scrub(text: String): String = text
            .replace(Regex("""(\b[a-zA-Z][a-zA-Z0-9+.-]*://)[^\s/@]+@"""), "$1")
            .replace(Regex("""(?i)\b(user(name)?|pass(word)?|pwd|token|key|secret)=[^&\s]+"""), "$1=…")
    }
}
