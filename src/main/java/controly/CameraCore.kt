package controly

import java.net.URI

/** The camera counts a grid can be laid out for. */
val CAMERA_LAYOUTS = listOf(1, 2, 4, 8)

/** The largest number of cameras. */
const val MOST_CAMERAS = 32

private const val SQUARES = 8

internal const val WRONG_SIGN_IN =
  "The camera refused the user name or password. Check them before trying " +
    "again: many cameras lock after a few wrong tries."

/**
 * True when [address] uses [scheme], is on [host], carries no user info, is at
 * most 500 characters long and has no whitespace. Malformed addresses are false.
 */
fun isCameraAddress(address: String, scheme: String, host: String): Boolean =
  runCatching {
    val uri = URI(address)
    uri.scheme.equals(scheme, ignoreCase = true) && uri.host == host &&
      uri.rawUserInfo == null && address.length <= 500 && address.none { it.isWhitespace() }
  }.getOrDefault(false)
