/*
 * Supplies the text of the app's about page: two fixed lists of privacy statements and credit
 * lines, plus licence text read from the classpath resource licences.txt. fullLicences reads that
 * resource whole and falls back to an empty string when it is absent. licencePieces cuts the text
 * at blank lines and then into runs of at most 14 lines, so a 30-line paragraph gives pieces of
 * 14, 14 and 2 lines. Empty text gives an empty list, because blank pieces are dropped. json
 * gathers the version and both lists, and leaves out the resource text.
 */
package controly

import org.json.JSONArray
import org.json.JSONObject

/** The "about" page's writing: what the app does with your data and which
 *  code it stands on. */
object AboutText {

    /** Every outside service the app talks to, and what about you leaves the
     *  PC. */
    val privacy = listOf(
        "For the free trial and licence, the app sends licence-server.example a " +
            "scrambled ID of this device, which app it is, its version and, if " +
            "you enter one, your licence code.",
        "Controly TV can play games and connect to free TV services and " +
            "IPTV services. How you use these features is your choice and " +
            "your responsibility under the laws where you live. Controly " +
            "does not contain, supply or install any games, console files, " +
            "TV channels, films, series or IPTV subscriptions: none of these " +
            "features has any content when it is installed. You add your own " +
            "services, playlists and files, and you are responsible for " +
            "having the right to watch, record and play whatever you use it " +
            "with.",
        "Controly TV keeps your setup, profiles, favourites and watch " +
            "history on this PC. There are no adverts and no third-party " +
            "analytics, and nothing is sold or shared.",
        "With the news ticker switched on, Controly reads the public news " +
            "feed of the outlet for the chosen country, or your own link, " +
            "every 15 minutes or so. That website sees your internet address, " +
            "as any website does; nothing about you is sent. The ticker is " +
            "switched off until you turn it on.",
        "The Install VLC and Install RetroArch buttons use winget, Windows' " +
            "own installer from Microsoft, which downloads each program from " +
            "its makers. Download missing cores fetches RetroArch's cores and " +
            "support files from RetroArch's own server. Nothing is downloaded " +
            "until you press one of these.",
        "So we can see how many copies are in use and on which versions, a " +
            "licensed copy of the app sends the Controly server a short check-in " +
            "once a day: a random ID the app makes up, that it is the Windows " +
            "version, and its version number. The ID isn't taken from your PC. " +
            "You can turn this off in Settings, About, Daily check-in.",
        "Crash logs are kept on this PC, with sign-ins taken out of any " +
            "addresses in them, and are not sent anywhere unless you copy " +
            "and send them. Looking up your town uses a list " +
            "inside the app, so what you type there is not sent anywhere. Things " +
            "that leave this PC only when you use them: your IPTV or Plex " +
            "service (the one you set up), weather (MET Norway, which is " +
            "sent the position you chose), radio stations (radio-browser.info), " +
            "new series (TVmaze), the internet speed test " +
            "(Cloudflare), AI answers (the AI service you choose), the lights, " +
            "doorbell and calendars you connect, and your own Home Assistant " +
            "if you connect it.",
        "Free TV is optional. When you switch on a community channel list, " +
            "or add your own playlist or TV guide link, the PC fetches it " +
            "from that address (the community lists come from GitHub), and " +
            "channels play straight from their own servers. Streaming " +
            "services you switch on, such as Pluto TV or Netflix, open on " +
            "their own websites, where anything you sign in to stays.",
        "Voice commands are off unless you switch them on. While on, " +
            "Windows' own speech recognition listens through this PC's " +
            "microphone for the word Controly followed by a command, on this " +
            "PC: nothing you say is recorded or sent anywhere. The phone " +
            "app uses the phone's own speech service instead, which may " +
            "send what you say to that service.",
        "Cameras you add are reached directly over your home network. " +
            "Controly doesn't upload or keep their video. A camera's sign-in " +
            "is saved on this PC, with the password locked by Windows, and " +
            "used only with that camera, though some cameras' own connections " +
            "aren't encrypted. A backup holds camera sign-ins only when it " +
            "holds your other logins; without them it can still hold camera " +
            "names and addresses.",
        "Finding cameras or shared folders checks the other devices on your " +
            "home network, when you ask it to search. A sign-in you type is " +
            "sent to the camera or computer you chose.",
        "The Controly Remote phone app's connection to this PC is " +
            "encrypted. The web remote page you open in a browser at home " +
            "isn't encrypted, including anything you type into it.",
        "Other things are fetched only when you use them: classic stories " +
            "(Project Gutenberg), game and console pictures (libretro), and " +
            "the websites you add, including their icons.",
        "With a licence, online backup sends this PC's setup to the " +
            "Controly server once a day while the app is open. It is on " +
            "unless you switch it off in Settings, Updates & backup. With a " +
            "backup password everything is scrambled before it leaves the " +
            "PC. Without one, passwords, PINs, keys and calendar links are " +
            "left out, but names, birthdays, favourites and settings are " +
            "sent unscrambled.",
        "This PC's online backup is locked with a key worked out from this Windows installation, so another device can't read or replace it.",
        "The web remote and casting work on your home network only, unless " +
            "you switch on access from outside your home. Then the PC " +
            "contacts your hostname service, address-checking services and " +
            "Let's Encrypt, and asks your router to forward the secure page " +
            "if you allow that. A list of sign-ins from outside is kept on " +
            "this PC.",
        "Household sync is off unless you enter a household code, and " +
            "needs a licence. It keeps each person's profile name, " +
            "Continue Watching list and watched marks on the Controly server, " +
            "filed under the code and not scrambled, so that devices with the " +
            "same code stay in step. The list can include programme names " +
            "and the addresses they play from, which may contain your IPTV sign-in.",
        "Email alerts are optional. If you turn them on, the Controly " +
            "server keeps your email address only to send you a message when " +
            "someone signs in to the web remote from outside your home.",
        "Problem reports are sent only when you press Send. A report holds " +
            "the app version, that it is the Windows version, the PC model, " +
            "your note and the latest crash details. It holds no passwords, " +
            "no viewing history and no photos.",
        "Update checks ask the Controly server for the latest version number. " +
            "No details about you are sent.",
    )

    /** Credit and licence lines for the project's code. */
    val licences = listOf(
        "Kotlin, Kotlin coroutines and Compose Multiplatform: " +
            "Apache License 2.0",
        "OkHttp and Okio: Apache License 2.0",
        "libVLC (plays video, from the VLC you install yourself): GNU " +
            "LGPL 2.1 or later",
        "VLC media player, which you install yourself, is made by the " +
            "VideoLAN project",
        "Java Native Access (JNA): Apache License 2.0 or GNU LGPL 2.1",
        "Gson: Apache License 2.0",
        "Jackson, Apache HttpClient, ClassMate and Swagger annotations: " +
            "Apache License 2.0",
        "SLF4J: MIT License",
        "Skiko and the Skia graphics library (draws the screens): " +
            "Apache License 2.0 and BSD 3-Clause",
        "JSON-java (org.json): public domain",
        "Anthropic Java SDK: Apache License 2.0",
        "ZXing (QR codes): Apache License 2.0",
        "Java runtime (OpenJDK): GNU GPL 2 with the Classpath Exception",
        "Weather forecast from MET Norway (api.met.no), CC BY 4.0",
        "Place names from GeoNames (geonames.org), shortened, CC BY 4.0",
        "News ticker headlines belong to the news outlet named on the " +
            "ticker, and come from its own public news feed.",
        "TV series data from TVmaze.com (CC BY-SA)",
        "Radio stations from the community radio-browser.info directory",
    )

    /** The bundled licence texts, or an empty string when they're missing. */
    fun fullLicences(): String =
        AboutText::class.java.getResourceAsStream("/licences.txt")
            ?.bufferedReader()?.use { it.readText() } ?: ""

    /** The licence texts split at blank lines into pieces of at most 14 lines. */
    fun licencePieces(text: String = fullLicences()): List<String> =
        text.split("\n\n").flatMap { it.lines().chunked(14) }
            .map { it.joinToString("\n") }.filter { it.isNotBlank() }

    /**
     * Each list becomes a JSON array in its listed order, under the keys privacy and licences,
     * beside the version name taken from AppUpdater.currentName.
     */
    fun json(): JSONObject = JSONObject()
        .put("version", AppUpdater.currentName)
        .put("privacy", JSONArray(privacy))
        .put("licences", JSONArray(licences))
}
