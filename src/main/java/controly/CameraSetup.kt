package controly

import org.json.JSONArray
import org.json.JSONObject

/**
 * Everything about the cameras on a view: the list, logins included, and how
 * they are tiled -- the chosen square count, which camera sits in which square,
 * and which one is the door.
 *
 * A newly added camera takes the first empty square, if there is one; it is
 * never made the door on its own. A square with no camera keeps an empty
 * string in [cells].
 *
 * Cells are addressed by the camera's id, never by its position in the list, so
 * deleting a camera cleanly empties its square rather than shifting every other
 * assignment. By default [cells] has 8 entries; the square count decides how
 * many of them are shown.
 */
data class CameraSetup(
    val cameras: List<Camera> = emptyList(),
    val layout: Int = 4,
    val cells: List<String> = List(8) { "" },
    val door: String = "",
    val cornerTop: Boolean = false,
) {
    /** The camera wearing the door badge, or null if none is chosen yet. */
    val doorCamera: Camera? get() = cameras.firstOrNull { it.id == door }

    // An empty id clears the door. A non-empty id that names no camera leaves the setup unchanged.
    fun atDoor(id: String): CameraSetup {
        if (id.isNotEmpty() && cameras.none { it.id == id }) return this
        return copy(door = id)
    }

    /** The camera shown in [cell], or null if the square is empty. */
    fun cameraIn(cell: Int): Camera? = cells.getOrNull(cell)
        ?.let { id -> cameras.firstOrNull { it.id == id } }

    /** Show camera [id] in square [cell] (empty string clears the square). */
    fun assign(cell: Int, id: String): CameraSetup {
        // The bound is the fixed 8 cells, not the current square count, so a square that is
        // currently hidden can still be filled.
        if (cell !in 0 until 8 || (id.isNotEmpty() && cameras.none { it.id == id })) return this
        return copy(cells = cells.toMutableList().also { it[cell] = id })
    }

    /** Pick the square count; anything outside the supported set is ignored. */
    fun withLayout(squares: Int): CameraSetup =
        if (squares in CAMERA_LAYOUTS) copy(layout = squares) else this

    /**
     * Add or update a camera. A camera with a known id replaces the old one in
     * place. A brand-new camera (up to 32) is appended and put into the first
     * empty square, if any; it is not made the door.
     */
    fun with(camera: Camera): CameraSetup {
        // A known id keeps its list position, square and door role, and is exempt from the 32
        // limit.
        if (cameras.any { it.id == camera.id }) {
            return copy(cameras = cameras.map { if (it.id == camera.id) camera else it })
        }
        // A new camera beyond 32 is dropped without any signal.
        if (cameras.size >= 32) return this
        val added = copy(cameras = cameras + camera)
        // This finds the first empty cell among all 8, not just the shown ones. With layout 4 and
        // cells 0–3 full, the camera lands in cell 4 and stays out of view until the square count
        // grows.
        val empty = added.cells.indexOf("")
        return if (empty < 0) added else added.assign(empty, camera.id)
    }

    /** Remove a camera; its square empties and it is forgotten everywhere. */
    fun without(id: String): CameraSetup = copy(
        cameras = cameras.filterNot { it.id == id },
        cells = cells.map { if (it == id) "" else it },
        door = if (door == id) "" else door,
    )

    /**
     * Persistence shape. Logins are written only when [logins] is set, the
     * password passed through [lock].
     */
    fun toJson(logins: Boolean = true, lock: (String) -> String = { it }): JSONObject =
        JSONObject()
            .put("layout", layout)
            .put("cells", JSONArray(cells))
            .put("door", door)
            .put("cornerTop", cornerTop)
            .put("cameras", JSONArray(cameras.map { c ->
                JSONObject().put("i", c.id).put("n", c.name).put("h", c.host)
                    .put("m", c.main).put("s", c.small).put("p", c.snapshot)
                    .apply {
                        // With logins off, "u" and "w" are absent. On read they become empty
                        // strings, which [restoredOver] then fills from the local camera.
                        if (logins) put("u", c.user).put("w", lock(c.password))
                    }
            }))

    /**
     * Lays this restored setup over the one already [here]. The square count,
     * the cells and the corner flag are taken from the restored setup.
     *
     * A restored camera without a user takes the login of the local camera
     * with the same id; one with the same user but no password takes the local
     * password. Any other restored camera is taken as it is. Local cameras
     * missing from the restored list are appended, up to 32 in all.
     */
    fun restoredOver(here: CameraSetup): CameraSetup {
        val merged = cameras.map { c ->
            val mine = here.cameras.firstOrNull { it.id == c.id }
            when {
                // An empty user means no login was restored, so both the user and the password
                // come from the local camera.
                mine != null && c.user.isEmpty() -> c.copy(user = mine.user, password = mine.password)
                // A password is borrowed only for the same user, so a different account never
                // picks up a local password.
                mine != null && c.password.isEmpty() && c.user == mine.user -> c.copy(password = mine.password)
                else -> c
            }
        }
        // Restored cameras come first, so when trimming to 32 the local extras are the ones
        // dropped.
        val kept = (merged + here.cameras.filter { it.id !in merged.map(Camera::id) })
            .take(32)
        // Without a restored door, use this machine's; a door naming no kept
        // camera is cleared.
        val door = door.ifEmpty { here.door }.takeIf { it in kept.map(Camera::id) } ?: ""
        return copy(cameras = kept, door = door)
    }

    companion object {
        fun from(o: JSONObject?, unlock: (String) -> String = { it }): CameraSetup {
            if (o == null) return CameraSetup()
            // Non-object entries are skipped. Id and name are cut to 40 characters before
            // validation, and any camera with an empty id, a non-home host or an address off that
            // host is dropped.
            val stored = o.optJSONArray("cameras")?.let { a ->
                (0 until a.length()).mapNotNull { a.optJSONObject(it) }
            }.orEmpty()
                .map { c ->
                    Camera(
                        id = c.optString("i").take(40),
                        name = c.optString("n").take(40),
                        host = c.optString("h"),
                        user = c.optString("u").take(80),
                        password = unlock(c.optString("w")),
                        main = c.optString("m"),
                        small = c.optString("s"),
                        snapshot = c.optString("p"),
                    )
                }
                .filter { c ->
                    c.id.isNotEmpty() && NetScan.isHomeIp(c.host) &&
                        isCameraAddress(c.main, "rtsp", c.host) &&
                        (c.small.isEmpty() || isCameraAddress(c.small, "rtsp", c.host)) &&
                        (c.snapshot.isEmpty() || isCameraAddress(c.snapshot, "http", c.host)
                            || isCameraAddress(c.snapshot, "https", c.host))
                }
                .take(32)
            // A missing array gives no ids. Below, a short list is padded with empty cells and
            // entries past 8 are ignored.
            val cells = o.optJSONArray("cells")?.let { a ->
                (0 until a.length()).map { a.optString(it) }
            }.orEmpty()
            // A missing or unsupported square count falls back to 4.
            val layout = o.optInt("layout", 4).takeIf { it in CAMERA_LAYOUTS } ?: 4
            // A camera that vanished from the saved list must not stay pinned
            // to a square or left at the door.
            return CameraSetup(
                cameras = stored,
                layout = layout,
                cells = List(8) { cells.getOrNull(it)?.takeIf { id -> stored.any { c -> c.id == id } }.orEmpty() },
                door = o.optString("door").takeIf { id -> stored.any { c -> c.id == id } }.orEmpty(),
                cornerTop = o.optBoolean("cornerTop"),
            )
        }
    }
}
