package controly

import java.io.File
import java.nio.file.Files

/**
 * The Xtream stand-in (stubs/XtreamServer.java) on a free loopback port, started once for the
 * tests that need it and stopped when they end; user demo, password demo.
 */
object XtreamStandIn {
    val address: String by lazy {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "stubs/XtreamServer.java", "0", "demo", "demo").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val out = process.inputStream.bufferedReader()
        val first = out.readLine() ?: error("The Xtream stand-in didn't start")
        // The rest (ffmpeg's complaints, if any) is drained so the stand-in never blocks on it.
        Thread { out.forEachLine { } }.apply { isDaemon = true }.start()
        Regex("http://127\\.0\\.0\\.1:\\d+").find(first)?.value ?: error(first)
    }

    /** A model on a fresh settings file, set up, with the stand-in as its IPTV server. */
    fun model(password: String = "demo"): AppModel {
        val store = Store(File(Files.createTempDirectory("controly").toFile(), "config.json"))
        store.setupDone = true
        store.saveIptv(IptvConfig(address, "demo", password))
        return AppModel(store)
    }
}
