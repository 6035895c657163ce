package controly

/** How a switch's state reads in a settings row. */
fun onOff(on: Boolean): String = if (on) "On" else "Off"
