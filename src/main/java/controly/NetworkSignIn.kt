package controly

import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import java.io.File

/** Signs Windows in to passworded network PCs, so a shared folder on another PC can be opened. */
object NetworkSignIn {

    private val mpr by lazy {
        // Any load failure, such as off Windows, leaves null, so connect returns a message instead
        // of throwing.
        try { Native.load("mpr", Mpr::class.java) } catch (_: Throwable) { null }
    }

    /** "\\host\Shared\sub" → "\\host\Shared". "\\host" alone → "\\host\IPC$".
     *  Null when the path isn't a UNC path. */
    fun shareOf(path: String): String? {
        val p = path.trim().replace('/', '\\')
        // Slashes were already turned into backslashes, so "//host/share" counts as UNC.
        if (!p.startsWith("\\\\")) return null
        // Dropping empty pieces collapses repeated separators, so "\\host\\Shared\" still yields
        // "\\host\Shared".
        val parts = p.trim('\\').split('\\').filter { it.isNotEmpty() }
        return when {
            parts.isEmpty() -> null
            parts.size == 1 -> "\\\\${parts[0]}\\IPC\$"
            else -> "\\\\${parts[0]}\\${parts[1]}"      // the share, not anything deeper
        }
    }

    /** A readable sentence for a sign-in failure code. */
    fun explain(code: Int): String = when (code) {
        ERROR_ACCESS_DENIED ->
            "That account isn't allowed to open the folder."
        ERROR_BAD_NETPATH, ERROR_BAD_NET_NAME ->
            "Windows can't find that computer or folder. Check the address, and that it is switched on."
        ERROR_INVALID_PASSWORD, ERROR_LOGON_FAILURE, ERROR_ACCOUNT_RESTRICTION ->
            "The user name or password was refused. If it's a PC, try its name in front, like PCNAME\\username."
        ERROR_SESSION_CREDENTIAL_CONFLICT ->
            "Windows is already signed in to that computer with a different account. Restart this PC, then try again."
        else -> "Windows couldn't sign in (error $code)."
    }

    /** Connects to the share hosting [path] as [user] with [password], in this session.
     *  [null] on success or when there is nothing to sign in to, else the reason it failed. */
    fun connect(path: String, user: String, password: String): String? {
        val share = shareOf(path) ?: return null
        // No user means no sign-in, and that counts as success.
        if (user.isBlank()) return null
        val lib = mpr ?: return "Windows sign-in isn't available."
        // A wide char plus a wide terminator: on Windows two bytes each, so "\\h\IPC$" (8 chars)
        // gets 18 bytes.
        val name = Memory((share.length + 1L) * Native.WCHAR_SIZE).apply { setWideString(0, share) }
        // NETRESOURCEW (64-bit): dwType at 4, lpRemoteName at 24. Everything else stays NULL,
        // lpProvider included, so Windows picks the provider itself.
        val nr = Memory(48).apply {
            // Memory isn't zeroed on allocation, and every field left unset must read as NULL or
            // 0.
            clear()
            setInt(4L, 1)                // RESOURCETYPE_DISK
            setPointer(24L, name)
        }
        // Password comes before user in this call.
        val rc = lib.WNetAddConnection2W(nr, WString(password), WString(user.trim()), 0)
        // 1219: already signed in to that machine as someone else; fine if the folder opens anyway.
        return if (rc != 0 && (rc != ERROR_SESSION_CREDENTIAL_CONFLICT || !File(path).isDirectory)) explain(rc) else null
    }

    /** Connects with the folder's saved credentials. [null] on success, else the reason it didn't sign in. */
    fun connect(folder: MediaFolder): String? =
        connect(folder.path, folder.user, Secrets.unlock(folder.secret))

    /** Signs in to every network folder that has a user, in the background. */
    fun connectAll(folders: List<MediaFolder>) {
        Thread({
            for (f in folders) {
                if (f.user.isBlank()) continue
                // One folder's failure or exception must not stop the rest, and results are
                // discarded.
                try { connect(f) } catch (_: Throwable) {}
            }
        }, "network-sign-in").apply { isDaemon = true; start() }
    }

    private const val ERROR_ACCESS_DENIED = 5
    private const val ERROR_INVALID_PASSWORD = 86
    private const val ERROR_BAD_NETPATH = 53
    private const val ERROR_BAD_NET_NAME = 67
    private const val ERROR_LOGON_FAILURE = 1326
    private const val ERROR_SESSION_CREDENTIAL_CONFLICT = 1219
    private const val ERROR_ACCOUNT_RESTRICTION = 1327

    private interface Mpr : Library {
        fun WNetAddConnection2W(
            resource: Pointer, password: WString?, user: WString?, flags: Int,
        ): Int
    }
}
