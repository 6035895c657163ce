package controly

import java.io.File
import javax.swing.filechooser.FileSystemView

/** The USB drives plugged in to this PC, as Windows describes its drives; none elsewhere. */
fun usbDrives(): List<File> {
    val view = FileSystemView.getFileSystemView()
    return File.listRoots().filter { root ->
        val kind = runCatching { view.getSystemTypeDescription(root) }.getOrNull().orEmpty()
        "USB" in kind || "Removable" in kind
    }
}
