package controly

import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.window.application
import java.io.File
import java.lang.management.ManagementFactory
import org.jetbrains.skia.Image

/** Builds the settings, the model, the players and the servers beside them, then opens the window. */
fun main() {
    val store = Store()
    // A crash is written down first, so About can list it and a problem report can send it.
    Thread.setDefaultUncaughtExceptionHandler { thread, error -> CrashLog.files.write(error, thread.name) }
    val model = AppModel(store)
    // Null when VLC can't be found; the rest of the TV still works.
    val player = Player.create()
    val preview = player?.preview()
    val web = WebRemote(model, { player })
    model.web = web
    model.remote = RemoteAccess(model)
    val controls = Controls()
    val icon = BitmapPainter(
        Image.makeFromEncoded(Store::class.java.getResourceAsStream("/icon.png")!!.readBytes()).toComposeImageBitmap(),
    )
    model.startAgain = {
        startProgramAgain()
        model.closeNow()
    }
    application { MainContent(model, player, store, preview, web, this, icon, controls) }
}

/** Starts a second copy of this program with the same command line, for the one now closing to hand over to. */
private fun startProgramAgain() {
    val info = ProcessHandle.current().info()
    val command = info.command().orElse(null) ?: return
    // The system gives no arguments when the command line is long (as the class path makes it), so
    // then they are made again from what this Java knows of itself.
    val arguments = info.arguments().map { it.toList() }.orElseGet {
        ManagementFactory.getRuntimeMXBean().inputArguments + listOf("-classpath", System.getProperty("java.class.path"), "controly.MainKt")
    }
    runCatching {
        ProcessBuilder(listOf(command) + arguments)
            .directory(File(System.getProperty("user.dir")))
            .inheritIO()
            .start()
    }
}
