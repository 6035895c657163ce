package controly

import java.io.ByteArrayInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream

/** Fetches Microsoft's Autologon, checks its signature and starts it as an administrator. */
class AutologonSetup(
    private val folder: () -> File? = { Components.root()?.let { File(it, "Autologon") } },
    private val fetch: (String) -> ByteArray = Companion::fetchFromMicrosoft,
    private val verify: (File) -> String? = Companion::signedByMicrosoft,
    private val launch: (File) -> Boolean = Companion::launchAsAdministrator,
    private val arm: Boolean = System.getProperty("os.arch").orEmpty().let {
        // ARM builds of Windows report aarch64 or arm64 here, which picks the ARM copy of the
        // program.
        it.contains("aarch64", ignoreCase = true) || it.contains("arm64", ignoreCase = true)
    },
) {
    /** The copy of the program for this PC, only when one has been downloaded. */
    fun program(): File? = folder()?.let { File(it, programName) }?.takeIf(File::isFile)

    /** Fetches the program from Microsoft and keeps it, or says why it could not. */
    fun download(): String? {
        val into = folder() ?: return "Controly TV couldn't find its own folder to keep it in."
        val zip = try {
            fetch(ADDRESS)
        } catch (e: Exception) {
            // Any failure in fetching, including a refused address, a non-200 answer or an
            // oversized body, ends up here with its message shown.
            return "Microsoft's download couldn't be reached: ${e.message ?: "no answer"}. Check this PC is online."
        }
        val file = unpack(zip, into) ?: return "That wasn't Microsoft's Autologon download, so nothing was kept."
        verify(file)?.let {
            // Deleted so that program() no longer finds an unsigned copy.
            file.delete()
            return "The download wasn't signed by Microsoft ($it), so it was thrown away."
        }
        return null
    }

    /** Starts the program for this PC, only after checking its signature once more. */
    fun open(): String? {
        val file = program() ?: return "Autologon hasn't been downloaded yet."
        // Checked again because the kept file may have changed since it was downloaded.
        verify(file)?.let { return "The Autologon file here isn't signed by Microsoft ($it), so it was not run." }
        if (launch(file)) return null
        return "Windows didn't start it. If it asked for permission, it has to be allowed."
    }

    /** Pulls the one program out of the downloaded zip and nothing else. */
    private fun unpack(zip: ByteArray, into: File): File? = runCatching {
        into.mkdirs()
        var found: File? = null
        ZipInputStream(ByteArrayInputStream(zip)).use { stream ->
            while (true) {
                val entry = stream.nextEntry ?: break
                // Only the last part of the entry name is compared, and the copy is always written
                // under the fixed name in this folder, so folders inside the zip never decide
                // where it lands.
                if (entry.isDirectory || File(entry.name).name != programName) continue
                val kept = File(into, programName)
                // Reading one byte past the limit tells an oversized entry apart: 3,000,001 bytes
                // means too big, and nothing is written.
                val bytes = stream.readNBytes(MAX_PROGRAM + 1)
                if (bytes.size > MAX_PROGRAM) return@use null
                kept.writeBytes(bytes)
                found = kept
                break
            }
        }
        found
    }.getOrNull()

    private val programName get() = if (arm) "Autologon64a.exe" else "Autologon64.exe"

    companion object {
        /** The Sysinternals address Microsoft publishes this program under. */
        const val ADDRESS = "https://download.sysinternals.com/files/AutoLogon.zip"
        private const val MAX_ZIP = 4_000_000
        private const val MAX_PROGRAM = 3_000_000

        fun fetchFromMicrosoft(address: String): ByteArray {
            // Any other address throws here, before a connection is opened.
            require(address.startsWith("https://download.sysinternals.com/")) { "not Microsoft's address" }
            val connection = (URL(address).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 30_000
                setRequestProperty("User-Agent", "Controly TV")
            }
            check(connection.responseCode == 200) { "answered ${connection.responseCode}" }
            // One byte past the limit shows the download was bigger than allowed.
            val bytes = connection.inputStream.use { it.readNBytes(MAX_ZIP + 1) }
            check(bytes.size <= MAX_ZIP) { "too big" }
            return bytes
        }

        /** Null when the file is validly signed by Microsoft, otherwise what was found instead.
         *  Run through PowerShell's own read of the signature. */
        fun signedByMicrosoft(file: File): String? = runCatching {
            // PowerShell single-quoted strings escape a quote by doubling it, so a path with '
            // stays one literal path.
            val path = file.absolutePath.replace("'", "''")
            val script = "\$s = Get-AuthenticodeSignature -LiteralPath '$path'; " +
                "if (\$s.Status -eq 'Valid' -and \$s.SignerCertificate.Subject -match 'O=Microsoft Corporation') { 'OK' } " +
                "elseif (\$s.Status -eq 'Valid') { 'signed by another company' } else { 'status ' + \$s.Status }"
            val process = ProcessBuilder(
                "powershell.exe", "-NoProfile", "-NonInteractive", "-Command", script,
            ).redirectErrorStream(true).start()
            // The output is read before waiting so a full pipe can't stall the process.
            val said = process.inputStream.bufferedReader().readText().trim()
            if (process.waitFor(30, TimeUnit.SECONDS)) {
                // Capped at 60 characters because it is shown inside a sentence.
                if (said == "OK") null else said.ifEmpty { "no answer from Windows" }.take(60)
            } else {
                process.destroyForcibly()
                "the check took too long"
            }
        }.getOrElse { "the check couldn't run" }

        /** Starts the program as an administrator with the RunAs verb, which makes Windows ask for
         *  permission. True when PowerShell reports that it was started. */
        fun launchAsAdministrator(file: File): Boolean = runCatching {
            val path = file.absolutePath.replace("'", "''")
            val process = ProcessBuilder(
                "powershell.exe", "-NoProfile", "-NonInteractive", "-Command",
                "Start-Process -FilePath '$path' -Verb RunAs",
            ).start()
            // exitValue is only asked for after the wait succeeds, since it throws while the
            // process still runs.
            process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0
        }.getOrDefault(false)
    }
}
