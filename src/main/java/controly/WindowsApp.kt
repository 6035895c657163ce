package controly

import androidx.compose.ui.graphics.ImageBitmap
import java.io.File

/** An app on Windows: its id, label, shortcut file and icon, if it has one. */
class WindowsApp(val id: String, val label: String, val shortcut: File, val icon: ImageBitmap?)
