/*
 * Holds fixed user-facing text about console BIOS files as a compile-time constant, with nothing
 * to set up or call in any order.
 */
package controly

/** The guidance shown about system files. */
object SystemFileHelp {
    const val ABOUT =
        "Some consoles need a system file (BIOS) to play games. Controly doesn't include or " +
        "download these, as they belong to the console makers. Copy them from a console you own, " +
        "or buy them where that's offered (Amiga Forever sells Amiga Kickstart files). Keep the " +
        "names exactly as shown. Where several are listed, the one for your games' region or " +
        "model is often enough."
}
