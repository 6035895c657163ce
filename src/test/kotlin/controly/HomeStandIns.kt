package controly

import java.io.File
import java.nio.file.Files

/**
 * The smart-home stand-ins on free loopback ports, stopped when the tests end: Tapo lights
 * speaking KLAP or passthrough (account me@home.lan, password lights), reached as plug.lan
 * (stubs/hosts), and Home Assistant (token stand-in-token).
 */
object HomeStandIns {
    val klapLight: String by lazy { newLight("klap") }
    val homeAssistant: String by lazy { start("stubs/HomeAssistantServer.java", "0") }

    /** A light of its own, which no test has signed in to yet (the program keeps its sign-ins). */
    fun newLight(protocol: String) = "plug.lan:" + start("stubs/TapoLight.java", "0", protocol).substringAfterLast(':')

    private fun start(vararg args: String): String {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, *args).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val out = process.inputStream.bufferedReader()
        val first = out.readLine() ?: error("${args[0]} didn't start")
        // What it prints later is drained so the stand-in never blocks on it.
        Thread { out.forEachLine { } }.apply { isDaemon = true }.start()
        return Regex("http://127\\.0\\.0\\.1:\\d+").find(first)?.value ?: error(first)
    }

    /** A model on a fresh settings file, set up, with nothing connected yet. */
    fun model(): AppModel {
        val store = Store(File(Files.createTempDirectory("controly").toFile(), "config.json"))
        store.setupDone = true
        return AppModel(store)
    }
}
