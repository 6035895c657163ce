package controly

import java.io.File
import java.net.Socket
import java.nio.file.Files

/**
 * The Free TV and Plex stand-in (stubs/FreeTvServer.java) on :8881, where the named-host
 * stand-ins pass plex.tv and TVMaze on to, as the start command runs them; started once for the
 * tests that need it, unless one already answers, and stopped when they end.
 */
object FreeTvStandIn {
    const val address = "http://127.0.0.1:8881"

    private val started: Unit by lazy {
        NamedStandIns.folder
        if (runCatching { Socket("127.0.0.1", 8881).close() }.isFailure) {
            val java = File(System.getProperty("java.home"), "bin/java").path
            val process = ProcessBuilder(java, "stubs/FreeTvServer.java", "8881").redirectErrorStream(true).start()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            val out = process.inputStream.bufferedReader()
            out.readLine() ?: error("The Free TV stand-in didn't start")
            // The rest (ffmpeg's complaints, if any) is drained so the stand-in never blocks on it.
            Thread { out.forEachLine { } }.apply { isDaemon = true }.start()
        }
    }

    /** A model on a fresh settings file, set up, with nothing chosen for Free TV yet. */
    fun model(): AppModel {
        started
        val store = Store(File(Files.createTempDirectory("controly").toFile(), "config.json"))
        store.setupDone = true
        return AppModel(store)
    }
}
