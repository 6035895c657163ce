package controly

import java.io.IOException

/**
 * Turns "an IP address, a user name and a password" into a picture.
 *
 * When a video address was typed in, only that address is tried. Otherwise
 * this walks the same road an NVR does:
 *
 *  1. ONVIF, where the camera admits it can tell us.
 *  2. The common address shapes cameras answer to.
 *
 * Whatever is found is confirmed by actually describing the video, because an
 * address that reaches a camera is still not an address that gives us the
 * picture.
 */
object CameraConnect {

  /** The ports ONVIF is tried on, in order. */
  private val ONVIF_PORTS = listOf(80, 8000, 2020, 8080, 8899)

  /**
   * Each pair is a main stream path and its smaller stream path, tried in this order so the first
   * shape that opens wins. An empty second means no smaller stream is looked for. "/" comes last
   * as the plainest guess.
   */
  private val COMMON = listOf(
    "/stream1" to "/stream2",
    "/Streaming/Channels/101" to "/Streaming/Channels/102",
    "/cam/realmonitor?channel=1&subtype=0" to "/cam/realmonitor?channel=1&subtype=1",
    "/h264Preview_01_main" to "/h264Preview_01_sub",
    "/videoMain" to "/videoSub",
    "/axis-media/media.amp" to "",
    "/live/ch0" to "/live/ch1",
    "/11" to "/12",
    "/live" to "",
    "/ch0_0.h264" to "/ch0_1.h264",
    "/" to "",
  )

  /**
   * Find the pictures. [describe] and [web] are how the camera is reached,
   * and can be swapped for others.
   */
  fun connect(
    host: String,
    user: String,
    password: String,
    onvif: String = "",
    rtspPort: Int = 554,
    manual: String = "",
    describe: (String, String, String) -> Int = { address, u, p -> Rtsp.describe(address, u, p) },
    web: (String, String, String, String) -> CameraWeb.Answer =
      { address, u, p, body -> CameraWeb.request(address, u, p, body) },
  ): Connected {
    // An address that isn't on the home network is refused before anything is
    // sent.
    if (!NetScan.isHomeIp(host)) {
      throw CameraException(
        "Type the camera's address on your home network, such as 192.168.0.60.",
      )
    }
    // They'd asked for this by name, so no other addresses are tried.
    if (manual.isNotBlank()) {
      val address = Onvif.onHost(manual, "rtsp", host)
      if (address.isEmpty()) throw CameraException(
        "The video address should start rtsp:// and be on the camera.",
      )
      // Any failure to reach the typed address, of whatever kind, becomes this one message.
      val status = try { describe(address, user, password) } catch (e: Throwable) {
        throw CameraException("Nothing answered at that video address.")
      }
      return when (status) {
        200 -> Connected(address, "", "", "your video address")
        401, 403 -> throw CameraException(
          "The camera refused the user name or password. Check them before trying again: many cameras lock after a few wrong tries.",
        )
        else -> throw CameraException("The camera has no video at that address.")
      }
    }
    // A typed ONVIF address is tried before the usual ports. Empty entries are dropped, and
    // distinct keeps the same address from being asked twice.
    val onvifAddresses = (listOf(Onvif.onHost(onvif, "http", host)) +
      ONVIF_PORTS.map { "http://$host:$it/onvif/device_service" })
      .filter { it.isNotEmpty() }.distinct()
    for (url in onvifAddresses) {
      val streams = try {
        Onvif.streams(url, user, password) { address, body ->
          web(address, user, password, body)
        }
      } catch (bad: CameraException) {
        // What the camera said is final.
        throw bad
      } catch (e: Exception) {
        // Any other failure on this port just moves on to the next one.
        null
      } ?: continue
      // A failure to describe counts as 0 and lands in the else branch. Once ONVIF has named a
      // stream, the common shapes are never tried.
      val status = runCatching { describe(streams.main, user, password) }.getOrDefault(0)
      when (status) {
        200 -> return Connected(
          streams.main, streams.small, streams.snapshot, "ONVIF",
        )
        // Right address, and not our picture: the password is wrong.
        401, 403 -> throw CameraException(
          "The camera refused the user name or password. Check them before trying again: many cameras lock after a few wrong tries.",
        )
        else -> throw CameraException(
          "The camera accepted the sign-in but its video didn't open. " +
            "Check RTSP is switched on in the camera.",
        )
      }
    }

    // Then the common shapes.
    val base = "rtsp://$host:$rtspPort"
    var refused = 0
    for ((main, small) in COMMON) {
      // Only IOException ends the search here. Every shape uses the same host and port, so if the
      // first gets no answer, the rest would not either.
      val status = try { describe("$base$main", user, password) } catch (e: IOException) {
        // Nothing is even answering on the video port.
        throw CameraException(
          "Nothing answered on the camera's video port ($rtspPort). " +
            "Check it is switched on, and that RTSP is enabled in it.",
        )
      }
      // Wrong password and wrong address both come back 401, and they mean
      // opposite things: one is fixed by typing, the other by looking again.
      // Two refusals among unrelated shapes are taken as the password, not
      // the address.
      if (status == 401 || status == 403) { if (++refused >= 2) {
        throw CameraException(
          "The camera refused the user name or password. Check them before trying again: many cameras lock after a few wrong tries.",
        )
      }; continue }
      if (status == 200) {
        // The smaller stream is kept only when it opens too. Otherwise it is left empty, and the
        // main stream still counts.
        val lesser = small.takeIf { it.isNotEmpty() }?.let {
          if (runCatching { describe("$base$it", user, password) }.getOrDefault(0) == 200)
            "$base$it" else ""
        } ?: ""
        return Connected("$base$main", lesser, "", "a common video address")
      }
    }
    // A single refusal with nothing opening is still reported as a sign-in problem rather than a
    // missing address.
    if (refused > 0) {
      throw CameraException(
        "The camera refused the user name or password. Check them before trying again: many cameras lock after a few wrong tries.",
      )
    }
    throw CameraException(
      "Couldn't find this camera's video. Look in its instructions " +
        "for the RTSP address and type that in.",
    )
  }
}
