/*
 * Publishes update manifests and zipped builds from an in-memory map on a LoopbackServer and signs
 * them with an Ed25519 key made for each test. It then checks AppUpdater and AppModel against
 * them. Each publish call overwrites the manifest and adds that build's zip. Tests also edit the
 * map directly to damage a file or a manifest. look trusts the test's public key and compares
 * against the running build code, so code + 1 is newer and the same code is no update. The server
 * is closed after every test.
 */
package controly

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.json.JSONObject

/** The update check and download, against an update server on loopback with its own signing key. */
class UpdateCheckTest {
    /**
     * A fresh key pair per test instance; look trusts only its public half.
     */
    private val release: KeyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    /**
     * Path to body; the server answers 200 with a stored body, else 404 with an empty one.
     */
    private val files = mutableMapOf<String, ByteArray>()
    private val server = LoopbackServer { call ->
        files[call.path]?.let { 200 to it } ?: (404 to "")
    }
    /**
     * Builds are fetched from beside this manifest by the file name it lists.
     */
    private val manifest = server.url("/tv-windows/latest.json")

    @AfterTest
    fun stop() = server.close()

    /**
     * One entry per name, each holding the single byte x.
     */
    private fun zip(vararg entries: String): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { out -> entries.forEach { out.putNextEntry(ZipEntry(it)); out.write("x".toByteArray()); out.closeEntry() } }
    }.toByteArray()

    /** Puts [zip] on the server as build [code], with a manifest signed by [key]. */
    private fun publish(code: Long, zip: ByteArray = zip("Controly TV.exe"), key: KeyPair = release, size: Long = zip.size.toLong()) {
        // Lower-case hex, two characters per byte, 64 in all.
        val sha = MessageDigest.getInstance("SHA-256").digest(zip).joinToString("") { "%02x".format(it) }
        val signature = Signature.getInstance("Ed25519").run {
            initSign(key.private)
            // Only code, hash and size are signed, so changing any of them in the manifest breaks
            // the signature, while the file name is not covered.
            update(AppUpdater.signedText(code, sha, size).toByteArray())
            Base64.getEncoder().encodeToString(sign())
        }
        // versionName is 0.2. plus the code, which the available message quotes.
        files["/tv-windows/latest.json"] = JSONObject().put("versionCode", code).put("versionName", "0.2.$code")
            .put("file", "build-$code.zip").put("sha256", sha).put("size", size).put("signature", signature).toString().toByteArray()
        files["/tv-windows/build-$code.zip"] = zip
    }

    private fun look(): UpdateInfo? = AppUpdater.check(manifest, release.public, AppUpdater.currentCode)

    private fun model() = AppModel(Store(File(Files.createTempDirectory("controly").toFile(), "config.json")))

    /**
     * checkForUpdate finishes later, so this polls update.busy every 20 ms for up to 30 seconds
     * and fails if it is still busy.
     */
    private fun AppModel.waitForCheck() {
        val until = System.currentTimeMillis() + 30_000
        while (update.busy && System.currentTimeMillis() < until) Thread.sleep(20)
        assertFalse(update.busy)
    }

    @Test
    fun `an update check finds the server's newer version`() {
        val newer = AppUpdater.currentCode + 1
        publish(newer)
        val model = model()
        // look is passed as the check so the model uses the loopback manifest and the test key.
        model.checkForUpdate(false, ::look)
        model.waitForCheck()
        assertEquals(newer, model.update.available?.code)
        assertEquals("Version 0.2.$newer is available.", model.update.message)
    }

    @Test
    fun `an update signed with another key is refused`() {
        // Signed with a new key that look does not trust.
        publish(AppUpdater.currentCode + 1, key = KeyPairGenerator.getInstance("Ed25519").generateKeyPair())
        val model = model()
        model.checkForUpdate(false, ::look)
        model.waitForCheck()
        assertNull(model.update.available)
        assertEquals("The update isn't signed by Controly TV, so it won't be installed.", model.update.message)
    }

    @Test
    fun `the same version is no update, and a missing or malformed manifest is refused`() {
        // Before any publish the manifest path answers 404, reported with this message.
        assertEquals("No Windows update has been published yet.", assertFailsWith<UpdateException> { look() }.message)
        publish(AppUpdater.currentCode)
        assertNull(look())
        // A file name reaching into the parent folder keeps the signature valid yet is refused as
        // malformed.
        files["/tv-windows/latest.json"] = JSONObject(String(files["/tv-windows/latest.json"]!!)).put("file", "../evil.zip").toString().toByteArray()
        assertEquals("The update details aren't right.", assertFailsWith<UpdateException> { look() }.message)
        // Without the release key nothing can pass.
        publish(AppUpdater.currentCode + 1)
        // With a null key even a correctly signed newer manifest throws.
        assertFailsWith<UpdateException> { AppUpdater.check(manifest, null, AppUpdater.currentCode) }
    }

    @Test
    fun `a download is opened only when its size and checksum match and it holds the app`() {
        val folder = Files.createTempDirectory("update").toFile()
        publish(AppUpdater.currentCode + 1)
        // download returns the folder the zip was unpacked into.
        val staged = AppUpdater.download(look()!!, manifest, folder)
        assertTrue(File(staged, "Controly TV.exe").isFile)

        // This zip passes size and checksum but lacks the executable.
        publish(AppUpdater.currentCode + 2, zip("readme.txt"))
        assertEquals("The download doesn't hold the app.", assertFailsWith<UpdateException> { AppUpdater.download(look()!!, manifest, folder) }.message)

        val good = zip("Controly TV.exe")
        publish(AppUpdater.currentCode + 3, good)
        // The last byte is changed after publishing: same size, different hash from the manifest.
        files["/tv-windows/build-${AppUpdater.currentCode + 3}.zip"] = good.copyOf().also { it[it.size - 1] = 7 }
        assertEquals(
            "The download was damaged (its checksum differs). Try again.",
            assertFailsWith<UpdateException> { AppUpdater.download(look()!!, manifest, folder) }.message,
        )
    }

    @Test
    fun `an archive entry that would land outside the folder is refused`() {
        // The second entry climbs one folder up, so unpacking into into/new would land it at
        // into/outside.txt, which is checked below.
        val zip = File.createTempFile("slip", ".zip").apply { writeBytes(zip("ok.txt", "../outside.txt")) }
        val into = Files.createTempDirectory("into").toFile()
        assertEquals("The download holds a file in the wrong place.", assertFailsWith<UpdateException> { AppUpdater.unzip(zip, File(into, "new")) }.message)
        assertFalse(File(into, "outside.txt").exists())
    }

    @Test
    fun `the overnight update looks and installs only at night with its setting on`() {
        val model = model()
        // An available update set by hand gives nightUpdate something to act on without a check.
        model.update.available = UpdateInfo(99, "0.2.99", "b.zip", "0".repeat(64), 1, "")
        val night = java.time.LocalDateTime.of(2026, 3, 1, 3, 30)
        // At 03:30 with the setting still off, nothing happens.
        nightUpdate(model, night)
        assertEquals("", model.update.message)
        model.store.savePrefs(model.store.prefs.copy(nightUpdate = true))
        // With the setting on, 14:00 is outside the night, so again nothing happens.
        nightUpdate(model, night.withHour(14))
        assertEquals("", model.update.message)
        // Installing is tried, and refused here because this isn't the installed app.
        nightUpdate(model, night)
        assertEquals("This copy can't update itself: it isn't running as the installed app.", model.update.message)
    }
}
