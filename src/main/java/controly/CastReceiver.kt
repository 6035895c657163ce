package controly

import java.net.URI

private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "gif", "bmp", "webp")

/** Real still-image request: DIDL imageItem metadata or a common image extension. Path only. */
fun looksLikeImage(url: String, meta: String = ""): Boolean {
    // Metadata wins, so a URL with no extension still counts as an image.
    if (meta.contains("object.item.imageItem")) return true
    // The query is dropped first: "a.JPG?x=1" gives "jpg", and a path with no dot gives "".
    val ext = url.substringBefore('?').substringAfterLast('.', "").lowercase()
    return ext in IMAGE_EXTENSIONS
}

/** http/https with a host only; other schemes and unparsable URLs are refused. */
fun isCastable(url: String): Boolean = runCatching {
    // Parse errors are caught and give false.
    val uri = URI(url.trim())
    val scheme = uri.scheme?.lowercase()
    (scheme == "http" || scheme == "https") && !uri.host.isNullOrBlank()
}.getOrDefault(false)
