package controly

import java.io.IOException
import java.net.SocketTimeoutException

/**
 * Plain-English guidance for a failed health check, and the short report built from the results.
 * The report never repeats the raw error: a short, canned reason is picked from [SAFE] when the
 * detail contains one, and "didn't work" is used otherwise.
 */
object HealthAdvice {

    /**
     * Order matters: the report uses the first entry the detail contains. camera() throws with
     * these same phrases, so its errors map back to themselves.
     */
    private val SAFE = listOf(
        "can't find that address", "no answer", "refused the connection",
        "timed out", "refused the saved sign-in", "video not found"
    )

    /**
     * Ask a camera whether it answers RTSP on its main address and accepts the saved sign-in.
     * Returns a short success message, or throws with a canned reason.
     */
    fun camera(
        camera: Camera,
        describe: (String, String, String) -> Int = { address, user, password -> Rtsp.describe(address, user, password) }
    ): String {
        val status = try {
            describe(camera.main, camera.user, camera.password)
        } catch (e: SocketTimeoutException) {
            error("no answer")
        } catch (e: IOException) {
            error("no answer")
        }
        return when (status) {
            200 -> "answers and accepts the sign-in"
            // 401 and 403 both mean the saved sign-in was refused.
            401, 403 -> error("refused the saved sign-in")
            404 -> error("video not found")
            else -> error("didn't work")
        }
    }

    /** What to do about a failed check, matched on the check's name. */
    fun advice(name: String): String = when {
        // Names are tested in order. Numbered names such as "Camera 2" fall to the prefix tests
        // below.
        name == "Internet" -> "Check the cable or Wi-Fi, then restart the router."
        name.startsWith("Camera") -> "Check the camera is switched on. If its address or password has changed, sign in to it again on the Cameras tab."
        name == "Online backup" -> "Open the backup settings to see the last message, then try Back up now."
        name == "IPTV provider" -> "Check the IPTV login. If it is right, your provider's service may be down."
        name.startsWith("Network folder") || name.startsWith("Folder") -> "Check the computer or drive that shares the folder is switched on."
        name.startsWith("Calendar") -> "Check the calendar address on that profile."
        else -> "This service may be down for a while. Try again later."
    }

    /** The report itself. [checks] are (name, passed, detail) triples. */
    fun safeReport(checks: List<Triple<String, Boolean, String>>): String {
        // Running count per kind of check, for names that carry a ":" suffix.
        val seen = HashMap<String, Int>()
        // Rebuild each row so repeats read as "Camera 1", "Camera 2", and so on.
        val numbered = checks.map { (n, a, d) ->
            val kind = n.substringBefore(':')
            // Example: "Camera:front", "Camera:back" and "Internet" become "Camera 1", "Camera 2"
            // and "Internet". Only names with ':' are numbered, and the text after ':' never
            // reaches the report.
            val number = if (':' in n) { val i = (seen[kind] ?: 0) + 1; seen[kind] = i; " $i" } else ""
            Triple("$kind$number", a, d)
        }
        val bad = numbered.filterNot { it.second }
        val head = "Health check: ${numbered.size - bad.size} of ${numbered.size} passed."
        // The whole report is capped at 1000 characters, so a long list can be cut mid-line.
        return (listOf(head) + bad.map { (n, _, d) ->
            // One canned reason per broken check: the first one the detail contains.
            "$n: ${SAFE.firstOrNull { it in d } ?: "didn't work"}"
        }).joinToString("\n").take(1000)
    }
}
