/*
 * Tests OnlineBackup and Restore against a LoopbackServer that keeps one backup per serial in
 * memory and refuses any request without the right x-token header. It also covers the pure rules:
 * when the daily backup is due, how a recovery code reads back, and what health reports. The
 * server is made with each test instance and closed after each test; one test closes it early to
 * make it unreachable.
 */
package controly

import java.io.File
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.json.JSONObject

/** Online backup and restore, against a backup server on loopback. */
class BackupRestoreTest {
    private val token = "test-token"
    /**
     * serial → (time received, body); a later put for the same serial replaces the earlier one.
     */
    private val kept = mutableMapOf<String, Pair<Long, String>>()
    private val server = LoopbackServer { call ->
        val serial = call.query["serial"].orEmpty()
        when {
            // The token is checked before the action, so a wrong token is refused whatever is
            // asked.
            call.headers["x-token"] != token -> 401 to """{"error":"This copy of the app isn't allowed."}"""
            call.query["action"] == "put" -> { kept[serial] = System.currentTimeMillis() to call.body; 200 to "{}" }
            // With nothing kept it answers 404 with a sentence; fetch is expected to raise that
            // sentence as the RestoreException message.
            call.query["action"] == "get" -> kept[serial]?.let { 200 to it.second } ?: (404 to """{"error":"There is no backup for this PC yet."}""")
            // One {"time":…} entry when a backup is kept, else an empty array, as {"tvs":[]}.
            call.query["action"] == "list" -> 200 to """{"tvs":[${kept[serial]?.let { """{"time":${it.first}}""" } ?: ""}]}"""
            else -> 400 to "{}"
        }
    }
    /**
     * OnlineBackup adds action and serial as query parameters, which the handler reads.
     */
    private val base = server.url("/backup")

    @AfterTest
    fun stop() = runCatching { server.close() }.let {}

    private fun store() = Store(File(Files.createTempDirectory("controly").toFile(), "config.json"))

    /**
     * An IPTV login, a profile and a changed saver time, so each kind of setting can be seen
     * coming back after a restore.
     */
    private fun filled() = store().apply {
        saveIptv(IptvConfig("http://tv.example:8080", "anna", "secret-iptv"))
        saveProfiles(listOf(Profile("p1", "Anna", "🦊", 200, true)))
        savePrefs(prefs.copy(saverMinutes = 25))
    }

    @Test
    fun `backing up sends the settings to the server and restoring them on a fresh settings folder brings them back`() {
        val model = AppModel(filled())
        val done = CompletableFuture<Pair<Boolean, String>>()
        // send is replaced so the upload goes to the loopback server; done receives the success
        // flag and the sentence shown to the user.
        model.backUpNow(done = { ok, said -> done.complete(ok to said) }, send = { OnlineBackup.send(it, base, token) })
        assertEquals(true to "Backed up, without passwords.", done.get(30, TimeUnit.SECONDS))
        // Without a password no login leaves the PC.
        assertFalse(kept.values.single().second.contains("secret-iptv"))

        val fresh = store()
        // An empty password, because this backup was sent without one.
        Restore.apply(OnlineBackup.fetch(base, token), "", fresh)
        assertEquals("http://tv.example:8080", fresh.iptv.server)
        assertEquals("anna", fresh.iptv.username)
        assertEquals(listOf("Anna"), fresh.profiles.map { it.name })
        assertEquals(25, fresh.prefs.saverMinutes)
    }

    @Test
    fun `a backup with a password goes scrambled, and only the right password opens it`() {
        // A payload made with a password; the body kept by the server is what the assertions
        // inspect.
        OnlineBackup.send(OnlineBackup.payload(filled(), "correct horse"), base, token)
        val sent = kept.values.single().second
        assertEquals("tv-launcher-backup-encrypted", JSONObject(sent).optString("format"))
        // Not even the username is readable, so the whole payload is scrambled, not just the
        // password.
        assertFalse(sent.contains("anna"))

        val fresh = store()
        val fetched = OnlineBackup.fetch(base, token)
        assertEquals("That backup password is wrong.", assertFailsWith<RestoreException> { Restore.apply(fetched, "wrong horse", fresh) }.message)
        assertEquals("This backup is protected. Enter the backup password.", assertFailsWith<RestoreException> { Restore.apply(fetched, "", fresh) }.message)
        // Both failed restores have left the fresh store untouched.
        assertEquals("", fresh.iptv.server)
        // With the password the logins come back too.
        Restore.apply(fetched, "correct horse", fresh)
        assertEquals("secret-iptv", fresh.iptv.password)
    }

    @Test
    fun `the server's refusals reach the user as sentences`() {
        assertEquals("There is no backup for this PC yet.", assertFailsWith<RestoreException> { OnlineBackup.fetch(base, token) }.message)
        assertEquals("This copy of the app isn't allowed.", assertFailsWith<RestoreException> { OnlineBackup.fetch(base, "other") }.message)
        // The URL is taken before closing, so it points at a port where nothing listens any more.
        val gone = server.url("/backup").also { server.close() }
        assertEquals(
            "Can't reach the backup server. Check that this PC is online.",
            assertFailsWith<RestoreException> { OnlineBackup.fetch(gone, token) }.message,
        )
        assertEquals("That isn't a Controly TV backup.", assertFailsWith<RestoreException> { Restore.apply("""{"format":"other"}""", "", store()) }.message)
    }

    @Test
    fun `the built-in backup server takes uploads only from a licensed copy`() {
        store()
        // Sent with the test token to the built-in address rather than to the loopback one; the
        // refusal sentence names the full licence.
        val refused = assertFailsWith<RestoreException> { OnlineBackup.send("{}", Restore.serverUrl, token) }
        assertEquals("Backup, restore and the daily check-in are part of the full licence.", refused.message)
        assertTrue(kept.isEmpty())
    }

    @Test
    fun `the daily backup is due a day after the last one that worked, at most one try an hour`() {
        // Day 10 in milliseconds, so subtracting 25 hours stays positive.
        val now = 10 * 24 * 3_600_000L
        val hour = 3_600_000L
        // Due after a success 25 hours ago with a try 2 hours ago; never due with auto off; not
        // due after a success 23 hours ago; and not due again within half an hour of a try.
        assertTrue(OnlineBackup.due(BackupState(lastTime = now - 25 * hour, lastTry = now - 2 * hour), now))
        assertFalse(OnlineBackup.due(BackupState(auto = false, lastTime = now - 25 * hour), now))
        assertFalse(OnlineBackup.due(BackupState(lastTime = now - 23 * hour), now))
        assertFalse(OnlineBackup.due(BackupState(lastTime = now - 25 * hour, lastTry = now - hour / 2), now))
    }

    @Test
    fun `a recovery code reads back into the serial and key it holds, and a broken one is refused`() {
        val serial = "0123456789abcdef0123456789abcdef"
        val key = "fedcba9876543210fedcba9876543210fedcba98"
        // 32 hex digits of serial plus 40 of key make 72 characters, upper-cased into 9
        // dash-joined groups of 8.
        val code = (serial + key).uppercase().chunked(8).joinToString("-")
        // Spaces around the code are ignored, and the serial comes back with the pc- prefix.
        assertEquals("pc-$serial" to key, OnlineBackup.readRecovery(" $code "))
        // One character short gives null, and so does G, which is not a hex digit.
        assertNull(OnlineBackup.readRecovery(code.dropLast(1)))
        assertNull(OnlineBackup.readRecovery(code.replaceFirst('A', 'G')))
        assertEquals("That recovery code isn't complete.", assertFailsWith<RestoreException> { OnlineBackup.fetchOld("1234") }.message)
    }

    @Test
    fun `the health check tells a failed or missing or old backup from a fresh one`() {
        val day = 24 * 3_600_000L
        // A last try later than the last success, with a message, counts as a failed backup.
        val failed = BackupState(lastTime = 1, lastTry = 2, lastMessage = "Can't reach the backup server.")
        assertTrue(assertFailsWith<IllegalStateException> { OnlineBackup.health(failed, base = base, token = token) }.message!!.startsWith("the last backup failed"))
        assertEquals("nothing has been backed up yet", assertFailsWith<IllegalStateException> { OnlineBackup.health(BackupState(), base = base, token = token) }.message)
        OnlineBackup.send("{}", base, token)
        // Health ages are measured from the time the server recorded for the upload.
        val now = kept.values.single().first
        assertEquals("saved in the last day", OnlineBackup.health(BackupState(), now, base, token))
        // Three days old is still a result, not a failure, here with auto off.
        assertEquals("newest is 3 days old", OnlineBackup.health(BackupState(auto = false), now + 3 * day, base, token))
        assertEquals("the newest backup is 8 days old", assertFailsWith<IllegalStateException> { OnlineBackup.health(BackupState(), now + 8 * day, base, token) }.message)
    }
}
