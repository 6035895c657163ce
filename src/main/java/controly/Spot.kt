package controly

import java.io.File

/** A named folder with an icon. */
internal class Spot(val icon: String, val name: String, val folder: File)
