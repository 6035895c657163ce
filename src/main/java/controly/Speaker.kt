/*
 * Speaks text aloud through one long-lived PowerShell process that runs the System.Speech
 * synthesizer and reads requests from its standard input. speak and stop queue lines onto a single
 * daemon worker thread, which starts the process on first use, or again if it has died, and writes
 * each line. A reader thread watches the process output for "done <id>" and runs the stored
 * callback once on the Swing event thread, but only while that id is still the newest request.
 * Each incoming line cancels whatever is being spoken, so only the latest request can finish.
 */
package controly

import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.swing.SwingUtilities

class Speaker(private val rate: Int = -1, private val volume: () -> Int = { 100 }) {
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "speaker").apply { isDaemon = true } }
    private var process: Process? = null
    private var closed = false

    // speak and stop both bump this counter, so a done report for an earlier id stops matching and
    // its callback is skipped.
    @Volatile private var latest = 0
    @Volatile private var whenDone: (() -> Unit)? = null

    fun speak(text: String, onDone: (() -> Unit)? = null) {
        if (closed) return
        latest += 1
        val thisSpeech = latest
        whenDone = onDone
        val wanted = volume().coerceIn(0, 100)
        val speed = rate
        // Base64 keeps the text free of spaces and newlines, so it stays the fourth field of one
        // line when the script splits on spaces.
        val spoken = Base64.getEncoder().encodeToString(text.toByteArray(Charsets.UTF_8))

        // One line per request: id, volume, rate and the Base64 text.
        send("$thisSpeech $wanted $speed $spoken")
    }

    fun stop() {
        // Bumping the counter makes any pending done report stale; "stop" splits into one part, so
        // the script only cancels speech and starts none.
        if (closed || latest == 0) return
        latest += 1
        whenDone = null
        send("stop")
    }

    fun shutdown() {
        closed = true
        whenDone = null
        worker.execute {
            // Closing stdin makes the script's line read return null and leave its loop before the
            // process is destroyed.
            runCatching { process?.outputStream?.close() }
            process?.destroy()
        }
        worker.shutdown()
    }

    private fun send(line: String) {
        worker.execute {
            runCatching {
                val existing = process
                // A failed write is swallowed by runCatching, so a broken pipe drops only that
                // line, and the next send starts a fresh process.
                val running = if (existing != null && existing.isAlive) existing else start().also { process = it }
                running.outputStream.write((line + "\n").toByteArray(Charsets.UTF_8))
                running.outputStream.flush()
            }
        }
    }

    private fun start(): Process {
        // PowerShell's -EncodedCommand expects Base64 of UTF-16LE text.
        val script = Base64.getEncoder().encodeToString(SCRIPT.toByteArray(Charsets.UTF_16LE))
        val started = ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-EncodedCommand", script)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()

        Thread {
            runCatching {
                started.inputStream.bufferedReader(Charsets.UTF_8).forEachLine { line ->
                    if (line.trim() == "done $latest") {
                        SwingUtilities.invokeLater {
                            // Checked again on the event thread because a later speak or stop may
                            // have bumped the counter in the meantime.
                            if (line.trim() == "done $latest") {
                                whenDone?.let { callback -> whenDone = null; callback() }
                            }
                        }
                    }
                }
            }
        }.apply {
            isDaemon = true
        }.start()

        return started
    }

    private companion object {
        /**
         * The script waits up to 150 ms for each line, then prints "done <id>" once the current
         * speech completes.
         */
        val SCRIPT = """${'$'}ProgressPreference = 'SilentlyContinue'
Add-Type -AssemblyName System.Speech
${'$'}voice = New-Object System.Speech.Synthesis.SpeechSynthesizer
${'$'}british = ${'$'}voice.GetInstalledVoices() | Where-Object { ${'$'}_.Enabled -and ${'$'}_.VoiceInfo.Culture.Name -eq 'en-GB' } | Select-Object -First 1
if (${'$'}british) { ${'$'}voice.SelectVoice(${'$'}british.VoiceInfo.Name) }
${'$'}reader = New-Object System.IO.StreamReader([Console]::OpenStandardInput())
${'$'}prompt = ${'$'}null
${'$'}id = ''
${'$'}next = ${'$'}reader.ReadLineAsync()
while (${'$'}true) {
    if (${'$'}next.Wait(150)) {
        ${'$'}line = ${'$'}next.Result
        if (${'$'}null -eq ${'$'}line) { break }
        ${'$'}voice.SpeakAsyncCancelAll()
        ${'$'}prompt = ${'$'}null
        ${'$'}parts = ${'$'}line.Split(' ')
        if (${'$'}parts.Length -eq 4) {
            ${'$'}id = ${'$'}parts[0]
            ${'$'}voice.Volume = [int]${'$'}parts[1]
            ${'$'}voice.Rate = [int]${'$'}parts[2]
            ${'$'}prompt = ${'$'}voice.SpeakAsync([Text.Encoding]::UTF8.GetString([Convert]::FromBase64String(${'$'}parts[3])))
        }
        ${'$'}next = ${'$'}reader.ReadLineAsync()
    }
    if (${'$'}prompt -and ${'$'}prompt.IsCompleted) {
        [Console]::Out.WriteLine("done ${'$'}id")
        [Console]::Out.Flush()
        ${'$'}prompt = ${'$'}null
    }
}"""
    }
}
