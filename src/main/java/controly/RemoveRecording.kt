package controly

import java.io.File

/**
 * Removes one row of recordingsJson. "f:<name>" deletes that file from [files] (savedRecordings),
 * but only one Recorder named and isn't still writing; any other id goes to Schedule.remove,
 * which stops a running job, clears a finished one, cancels a booking (with [whole], its whole
 * series) or drops a series link. Returns why it couldn't, or null when it went through. Runs on
 * the UI thread.
 */
fun removeRecording(store: Store, files: List<File>, id: String, whole: Boolean): String? {
    when (id.substringBefore(':', "")) {
        "f" -> {
            val file = files.firstOrNull { it.name == id.substringAfter(':') }
                ?: return "That recording isn't there."
            if (Recorder.running.any { it.file == file }) return "It's still being saved. Stop it first."
            // The same rule as deleting from the web remote's list: another app's file stays.
            if (!Recorder.isOwnName(file.name)) return "Controly TV didn't save that file, so delete it on the PC."
            if (!file.delete()) return "It couldn't be deleted. Is it still playing?"
        }
        "j", "s", "r" -> Schedule.remove(store, id, whole)
        else -> return "That isn't a recording."
    }
    return null
}
