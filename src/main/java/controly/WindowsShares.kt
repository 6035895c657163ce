package controly

import java.net.InetAddress

/**
 * Windows file sharing seen from this PC: the computers beside it that share
 * folders, and the folders one of them shares once signed in to.
 */
object WindowsShares {

    /** This PC's own home-network addresses, whose neighbours are searched. */
    fun myAddresses(): List<String> = myCameraAddresses()

    fun search(): List<Sharer> = NetScan.search(
        myAddresses(),
        name = { host -> InetAddress.getByName(host).canonicalHostName },
        folders = { host -> folders(host) ?: emptyList() },
    )

    /** Signs in to [host] and lists its shared folders; null folders come with the reason. */
    fun signInAndList(host: String, user: String, password: String): Pair<List<String>?, String> {
        NetworkSignIn.connect("\\\\$host", user, password)?.let { return null to it }
        val folders = folders(host) ?: return null to "Couldn't list the shared folders on $host."
        return folders to ""
    }

    // The disk shares `net view` prints for the host, or null when it couldn't be asked.
    private fun folders(host: String): List<String>? = runCatching {
        val process = ProcessBuilder("net", "view", "\\\\$host").redirectErrorStream(true).start()
        val printed = process.inputStream.bufferedReader().use { it.readText() }
        if (process.waitFor() != 0) null else NetScan.fromNetView(printed)
    }.getOrNull()
}
