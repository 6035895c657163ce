package controly

import java.io.File
import java.util.Locale

/** The endings of video files, the same ones Recorder gives its own files. */
internal val videoEndings = setOf("mp4", "mkv", "avi", "m4v", "mov", "ts", "mpg", "wmv", "flv", "webm")

/**
 * The video files in the recordings folder ([chosen] is prefs.recordFolder; blank means
 * Recorder's default), newest first. Another app's videos in the folder are listed too, so the
 * user sees them, but only Recorder's own names may be deleted. Reads the disk, so callers run it
 * off the UI thread; a missing or unreadable folder gives an empty list.
 */
fun savedRecordings(chosen: String): List<File> =
    Recorder.folder(chosen).listFiles().orEmpty()
        .filter { it.isFile && it.extension.lowercase(Locale.ROOT) in videoEndings }
        .sortedByDescending { it.lastModified() }
