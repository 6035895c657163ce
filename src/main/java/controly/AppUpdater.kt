package controly

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Properties
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * Self-updating for the Windows app, built on the server's static update files.
 *
 * `latest.json` names a zip of the new build next to it. This can look in on it, open the download
 * out and put it in place of the running app, and the app then starts again. The update is signed:
 * the manifest has to carry the release's Ed25519 signature over the build's code, checksum and size
 * before anything is downloaded.
 */
object AppUpdater {
    const val MANIFEST = "https://updates.example/tv-windows/latest.json"

    /** The largest download accepted, and the most its archive may open out to. */
    private const val BIGGEST = 600_000_000L
    private const val BIGGEST_OPENED = 1_500_000_000L

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .build()

    private fun resource(name: String): InputStream? = AppUpdater::class.java.getResourceAsStream(name)

    /** The code of what is running, read from `version.properties` on the class path. */
    val currentCode: Long by lazy {
        Properties().also { props ->
            resource("/version.properties")?.use { props.load(it) }
        }.getProperty("code")?.toLongOrNull() ?: 0L
    }

    /**
     * Code 0 means version.properties was missing or unreadable; check() then accepts any signed
     * code above 0.
     */
    val currentName: String get() = if (currentCode == 0L) "unknown" else "0.2.$currentCode"

    /** The key release updates are signed with, read from `update-key.pub`; null when missing or unreadable. */
    private val releaseKey: PublicKey? by lazy {
        runCatching {
            val pem = resource("/update-key.pub")!!
                .use { it.readBytes().toString(Charsets.UTF_8).trim() }
            publicKey(pem)
        }.getOrNull()
    }

    fun publicKey(text: String): PublicKey =
        KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(text.trim())))

    /** What is signed: the version, the file's checksum and its size, joined up. */
    fun signedText(code: Long, sha256: String, size: Long) = "controly-tv-windows|$code|$sha256|$size"

    /** Read `latest.json` and make sure it is asking for something real, proven by its signature. */
    fun parse(text: String, key: PublicKey?): UpdateInfo {
        val json = runCatching { JSONObject(text) }.getOrNull()
            ?: throw UpdateException("The update details couldn't be read.")
        val info = UpdateInfo(
            code = json.optLong("versionCode"),
            json.optString("versionName"),
            file = json.optString("file"),
            sha256 = json.optString("sha256").lowercase(),
            size = json.optLong("size"),
            signature = json.optString("signature")
        )
        if (info.code <= 0 || info.size !in 1..BIGGEST ||
            !info.sha256.matches(Regex("[0-9a-f]{64}")) ||
            !info.file.matches(Regex("[A-Za-z0-9._-]+\\.zip"))
        ) throw UpdateException("The update details aren't right.")
        val signed = key?.let {
            runCatching {
                Signature.getInstance("Ed25519").run {
                    initVerify(it)
                    // The signature covers only the code, checksum and size; the file name and
                    // version name are not signed, and the checksum is what ties the zip to the
                    // release.
                    update(signedText(info.code, info.sha256, info.size).toByteArray())
                    verify(Base64.getDecoder().decode(info.signature))
                }
            }.getOrDefault(false)
        } ?: false
        // With no release key the signature check yields false, so every manifest is refused and
        // nothing can install.
        if (!signed) throw UpdateException("The update isn't signed by Controly TV, so it won't be installed.")
        return info
    }

    /** Ask the site for the latest build; null when this is already the newest. */
    fun check(address: String = MANIFEST, key: PublicKey? = releaseKey, running: Long = currentCode): UpdateInfo? {
        val body = try {
            http.newCall(Request.Builder().url(address).header("Cache-Control", "no-cache").build())
                .execute().use { response ->
                    if (response.code == 404) throw UpdateException("No Windows update has been published yet.")
                    if (!response.isSuccessful) throw UpdateException("The update server answered ${response.code}.")
                    // Only what is buffered after asking for 20,000 bytes is read, not necessarily
                    // the whole body.
                    response.body?.source()?.run { request(20_000); buffer.readUtf8() } ?: ""
                }
        } catch (e: IOException) {
            throw UpdateException("Can't reach the update server. Check that this PC is online.")
        }
        val info = parse(body, key)
        // A manifest with the same or an older code gives null.
        return if (info.code > running) info else null
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** The working folder for an update (may also hold a previous one to fall back on). */
    fun workFolder(): File =
        File(System.getenv("LOCALAPPDATA") ?: System.getProperty("java.io.tmpdir"), "ControlyTV-update")

    /** Fetch the update's zip next to the manifest, open it out in a work folder and check what it is. */
    fun download(
        info: UpdateInfo,
        address: String = MANIFEST,
        folder: File = workFolder(),
        progress: (Int) -> Unit = {}
    ): File {
        // Clears the folder first so files from an earlier attempt can't mix with this one.
        folder.deleteRecursively()
        if (!folder.mkdirs()) throw UpdateException("Couldn't make room for the download.")
        val zip = File(folder, "update.zip")
        // The name is resolved against the manifest address; the file pattern allows no slash, so
        // the zip stays in the manifest's folder.
        val zipUrl = URI(address).resolve(info.file).toString()
        try {
            http.newCall(Request.Builder().url(zipUrl).build()).execute().use { response ->
                if (!response.isSuccessful) throw UpdateException("The update server answered ${response.code} for the file.")
                val body = response.body?.byteStream() ?: throw UpdateException("The download was empty.")
                zip.outputStream().use { out ->
                    val buffer = ByteArray(64 * 1024)
                    var got = 0L
                    while (true) {
                        val read = body.read(buffer)
                        if (read < 0) break
                        got += read
                        // Stops before writing the bytes past the expected size.
                        if (got > info.size) throw UpdateException("The download is bigger than it should be.")
                        out.write(buffer, 0, read)
                        // Size is at least 1, so this never divides by zero; 150,000,000 of
                        // 600,000,000 bytes reports 25.
                        progress(((got * 100) / info.size).toInt())
                    }
                }
            }
        } catch (e: IOException) {
            throw UpdateException("The download stopped part way. Try again.")
        }
        // Lowercase hex from sha256() matches the lowercased manifest value.
        if (zip.length() != info.size || sha256(zip) != info.sha256) {
            zip.delete()
            throw UpdateException("The download was damaged (its checksum differs). Try again.")
        }
        val staged = File(folder, "new")
        unzip(zip, staged)
        zip.delete()
        if (!File(staged, "Controly TV.exe").isFile) throw UpdateException("The download doesn't hold the app.")
        return staged
    }

    /** Open a zip into a folder, refusing anything that tries to land outside it. */
    fun unzip(zip: File, into: File) {
        into.mkdirs()
        val root = into.canonicalFile.toPath()
        var total = 0L
        ZipFile(zip).use { archive ->
            for (entry in archive.entries()) {
                // Backslashes become slashes so Windows-style entry names get the same checks and
                // directory test.
                val name = entry.name.replace('\\', '/')
                val target = File(into, name).canonicalFile
                // Canonical paths fold away "..", so an entry like "../x" resolves outside root
                // and is refused before anything is written.
                if (!target.toPath().startsWith(root)) throw UpdateException("The download holds a file in the wrong place.")
                if (entry.isDirectory || name.endsWith("/")) {
                    target.mkdirs()
                } else {
                    target.parentFile.mkdirs()
                    archive.getInputStream(entry).use { input ->
                        target.outputStream().use { out -> total += input.copyTo(out) }
                    }
                    // The total counts opened bytes across all entries.
                    if (total > BIGGEST_OPENED) throw UpdateException("The download is bigger than it should be.")
                }
            }
        }
    }

    /** Where the running app lives, when it runs as the packaged app. */
    fun appFolder(): File? {
        // The packaged launcher sets this property. Without it, this isn't the packaged app and
        // null is returned.
        val exe = File(System.getProperty("jpackage.app-path") ?: return null)
        val folder = exe.parentFile ?: return null
        return folder.takeIf { File(it, "Controly TV.exe").isFile }
    }

    /**
     * Start the detached script that swaps the new build in once this app has quit, keeping a copy
     * of the old one to fall back on.
     */
    fun install(staged: File, app: File, folder: File = workFolder()) {
        if (!canSaveIn(app)) throw UpdateException("The app's folder can't be written to: ${app.absolutePath}")
        val script = File(folder, "install.ps1").apply { writeText(installScript) }
        ProcessBuilder(
            "powershell", "-NoProfile", "-ExecutionPolicy", "Bypass", "-WindowStyle", "Hidden",
            "-File", script.absolutePath,
            "-AppId", ProcessHandle.current().pid().toString(),
            "-New", staged.absolutePath,
            "-App", app.absolutePath,
            "-Keep", File(folder, "previous").absolutePath
        ).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    }

    /**
     * Runs after this app exits: wait for it to go, copy the old build aside for rollback and put
     * the new one in its place, then start the app again.
     */
    val installScript = """
        param([int]${'$'}AppId, [string]${'$'}New, [string]${'$'}App, [string]${'$'}Keep, [switch]${'$'}NoStart)
        try { Wait-Process -Id ${'$'}AppId -Timeout 90 -ErrorAction Stop } catch { if (Get-Process -Id ${'$'}AppId -ErrorAction SilentlyContinue) { exit 2 } }
        Start-Sleep -Seconds 1
        robocopy ${'$'}App ${'$'}Keep /E /R:3 /W:2 | Out-Null
        if (${'$'}LASTEXITCODE -ge 8) { if (-not ${'$'}NoStart) { Start-Process -FilePath (Join-Path ${'$'}App 'Controly TV.exe') }; exit 3 }
        robocopy ${'$'}New ${'$'}App /E /IS /R:5 /W:2 | Out-Null
        ${'$'}failed = ${'$'}LASTEXITCODE -ge 8
        if (${'$'}failed) { robocopy ${'$'}Keep ${'$'}App /E /IS /R:5 /W:2 | Out-Null }
        if (-not ${'$'}NoStart) { Start-Process -FilePath (Join-Path ${'$'}App 'Controly TV.exe') }
        if (${'$'}failed) { exit 4 }
        exit 0
    """.trimIndent()
}
