package controly

import java.util.Base64

/**
 * Windows' English speech recognition (System.Speech, run by PowerShell as the [Speaker] does),
 * listening for "Controly" followed by one of [phrases]. Every line the script writes goes to
 * [onLine]: "ready", "nomicrophone", "norecogniser", "failed <why>", or "heard <confidence> <words>".
 */
class VoiceListener(
    private val name: String,
    private val phrases: Set<String>,
    private val onLine: (String) -> Unit,
) {
    @Volatile private var process: Process? = null
    @Volatile private var stopped = false

    /** True while the recogniser runs; false once it has ended, failed or been stopped. */
    val alive: Boolean get() = !stopped && process?.isAlive == true

    /** Throws when PowerShell can't be started at all. */
    fun start() {
        // -EncodedCommand takes Base64 of UTF-16LE text.
        val script = Base64.getEncoder().encodeToString(SCRIPT.toByteArray(Charsets.UTF_16LE))
        val started = ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-EncodedCommand", script)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        process = started
        // The phrases go in on one line, each Base64 so spaces and quotes can't split or break
        // them; the script waits for that line before it starts listening.
        val line = phrases.joinToString(" ") { Base64.getEncoder().encodeToString(it.toByteArray(Charsets.UTF_8)) }
        started.outputStream.write((line + "\n").toByteArray(Charsets.UTF_8))
        started.outputStream.flush()
        Thread({
            runCatching {
                started.inputStream.bufferedReader(Charsets.UTF_8).forEachLine { heard ->
                    if (!stopped && heard.isNotBlank()) onLine(heard.trim())
                }
            }
        }, "voice-$name").apply { isDaemon = true }.start()
    }

    /** Closing stdin ends the script's loop; a script that doesn't end is killed. */
    fun stop() {
        stopped = true
        val running = process ?: return
        runCatching { running.outputStream.close() }
        if (!runCatching { running.waitFor(3, java.util.concurrent.TimeUnit.SECONDS) }.getOrDefault(false)) running.destroy()
    }

    private companion object {
        val SCRIPT = """${'$'}ProgressPreference = 'SilentlyContinue'
function Say(${'$'}text) { [Console]::Out.WriteLine(${'$'}text); [Console]::Out.Flush() }
try {
    Add-Type -AssemblyName System.Speech
    ${'$'}reader = New-Object System.IO.StreamReader([Console]::OpenStandardInput())
    ${'$'}phrases = @(${'$'}reader.ReadLine().Split(' ', [StringSplitOptions]::RemoveEmptyEntries) | ForEach-Object { [Text.Encoding]::UTF8.GetString([Convert]::FromBase64String(${'$'}_)) })
    ${'$'}english = [System.Speech.Recognition.SpeechRecognitionEngine]::InstalledRecognizers() | Where-Object { ${'$'}_.Culture.TwoLetterISOLanguageName -eq 'en' } | Select-Object -First 1
    if (-not ${'$'}english) { Say 'norecogniser'; exit }
    ${'$'}engine = New-Object System.Speech.Recognition.SpeechRecognitionEngine(${'$'}english)
    try { ${'$'}engine.SetInputToDefaultAudioDevice() } catch { Say 'nomicrophone'; exit }
    ${'$'}words = New-Object System.Speech.Recognition.GrammarBuilder('Controly')
    ${'$'}words.Culture = ${'$'}english.Culture
    ${'$'}words.Append((New-Object System.Speech.Recognition.Choices(,[string[]]${'$'}phrases)))
    ${'$'}engine.LoadGrammar((New-Object System.Speech.Recognition.Grammar(${'$'}words)))
    Say 'ready'
    ${'$'}next = ${'$'}reader.ReadLineAsync()
    while (${'$'}true) {
        if (${'$'}next.IsCompleted) {
            if (${'$'}null -eq ${'$'}next.Result) { break }
            ${'$'}next = ${'$'}reader.ReadLineAsync()
        }
        ${'$'}result = ${'$'}engine.Recognize([TimeSpan]::FromSeconds(1))
        if (${'$'}result) {
            Say ('heard ' + ${'$'}result.Confidence.ToString([Globalization.CultureInfo]::InvariantCulture) + ' ' + ${'$'}result.Text)
        }
    }
    ${'$'}engine.Dispose()
} catch {
    Say ('failed ' + ${'$'}_.Exception.Message)
}"""
    }
}
