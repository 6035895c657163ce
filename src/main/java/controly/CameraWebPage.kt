/*
 * Turns JSON requests from the Setup page into a new CameraSetup and renders the current setup
 * back as JSON. handle picks a branch from the request's "do" field. Each branch except "find"
 * fetches the setup through read, derives a changed copy with a CameraSetup method and hands it to
 * save. "find" only reads the setup, to mark which found hosts are already saved. Unknown actions
 * and unknown camera ids throw CameraException. state reports only whether a camera has a
 * password, never the password itself.
 */
package controly

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns a request from the Setup page into the next config and the reply.
 * "find" searches the network for cameras, the only thing here that does.
 */
object CameraWebPage {
    /** What the Setup page draws: the layout, where cameras go and what's saved. */
    fun state(setup: CameraSetup): JSONObject =
        JSONObject()
            .put("layout", setup.layout)
            .put("layouts", JSONArray(CAMERA_LAYOUTS))
            .put("cells", JSONArray(setup.cells))
            .put("door", setup.door)
            .put("cornerTop", setup.cornerTop)
            .put("cameras", JSONArray(setup.cameras.map {
                // Each camera is sent without its password; hasPassword is true for any non-empty
                // stored password.
                JSONObject()
                    .put("id", it.id)
                    .put("name", it.name)
                    .put("host", it.host)
                    .put("user", it.user)
                    .put("hasPassword", it.password.isNotEmpty())
            }))

    /**
     * read is called afresh in each branch, and sometimes more than once per branch. The result
     * saved is always built from the setup as it stands at save time, not from a copy taken before
     * slower steps such as connecting.
     */
    fun handle(
        request: JSONObject,
        read: () -> CameraSetup,
        save: (CameraSetup) -> Unit,
        mine: () -> List<String>
    ): JSONObject = when (request.optString("do")) {
        "add" -> {
            // An id that matches no saved camera leaves existing null, so the request is treated
            // as a new camera.
            val id = text(request, "id", 40)
            val existing = read().cameras.find { it.id == id }
            // A blank host falls back to the saved camera's host, so an edit may leave it out.
            // With no saved camera the host stays "".
            val host = text(request, "host", max = 80).ifEmpty { existing?.host ?: "" }
            val user = text(request, "user", max = 80)
            // Keep the saved password only while user and host are unchanged;
            // a typed one wins, otherwise it starts empty.
            val password = request.optString("password").take(100).ifEmpty {
                if (existing != null && existing.user == user && existing.host == host) {
                    existing.password
                } else {
                    ""
                }
            }
            // The port defaults to 554 when missing. An out-of-range value such as 0 or 70000 is
            // also replaced by 554 when passed as rtspPort.
            val port = request.optInt("port", 554)
            // Connecting happens before anything is saved, so if connect throws, the exception
            // leaves the saved setup untouched.
            val locate = CameraConnect.connect(
                host = host,
                user = user,
                password = password,
                onvif = text(request, "onvif", max = 300),
                rtspPort = if (port in 1..65535) port else 554,
                manual = text(request, "address", max = 400)
            )
            // Reusing the saved id gives the new Camera the same id as the one being edited;
            // otherwise a random UUID is used.
            val id2 = existing?.id ?: UUID.randomUUID().toString()
            val name = text(request, "name", max = 40).ifEmpty { existing?.name ?: "Camera $host" }
            val camera = Camera(
                id = id2,
                name = name,
                host = host,
                user = user,
                password = password,
                main = locate.main,
                small = locate.small,
                snapshot = locate.snapshot
            )
            // The setup is read again here rather than reused from the lookup above, so it
            // reflects the latest saved state after the connect call.
            save(read().with(camera))
            JSONObject().put("ok", true).put("message", "Connected using ${locate.how}. ${camera.name} is saved.")
        }
        "place" -> {
            // A missing "top" field reads as false.
            save(read().copy(cornerTop = request.optBoolean("top")))
            JSONObject().put("ok", true).put("message", "Saved.")
        }
        "layout" -> {
            // A missing "layout" field reads as 0.
            save(read().withLayout(request.optInt("layout")))
            JSONObject().put("ok", true).put("message", "Saved.")
        }
        "cell" -> {
            // A missing "cell" field is passed on as -1.
            save(read().assign(request.optInt("cell", -1), text(request, "id", max = 40)))
            JSONObject().put("ok", true).put("message", "Saved.")
        }
        "door" -> {
            save(read().atDoor(text(request, "id", max = 40)))
            JSONObject().put("ok", true).put("message", "Saved.")
        }
        "remove" -> {
            save(read().without(text(request, "id", max = 40)))
            JSONObject().put("ok", true).put("message", "Removed.")
        }
        "rename" -> {
            // The camera is looked up in one read and saved into a second read, with only its name
            // changed.
            val camera = read().cameras.find { it.id == text(request, "id", max = 40) }
                ?: throw CameraException("There's no such camera.")
            val name = text(request, "name", max = 40).ifEmpty { camera.name }
            save(read().with(camera.copy(name = name)))
            JSONObject().put("ok", true).put("message", "Renamed.")
        }
        "find" -> {
            // "added" compares hosts only, so a found device whose host matches any saved camera
            // is marked as added. The setup is re-read for each found device.
            JSONObject().put(
                "found",
                JSONArray(
                    CameraFinder.search(mine()).map { found ->
                        JSONObject()
                            .put("host", found.host)
                            .put("name", found.name)
                            .put("onvif", found.onvif)
                            .put("port", found.rtspPort)
                            .put("added", read().cameras.any { it.host == found.host })
                    }
                )
            )
        }
        else -> throw CameraException("No such button.")
    }

    /**
     * Trims before cutting to max, so surrounding spaces do not use up the limit: "  abc  " with
     * max 2 gives "ab".
     */
    private fun text(request: JSONObject, name: String, max: Int = 200): String =
        request.optString(name).trim().take(max)
}
