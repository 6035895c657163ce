package controly

import org.json.JSONObject

/**
 * The appearance and behaviour settings, gathered so a composable takes one value.
 */
data class Prefs(
    val skin: String = "midnight",
    val use24Hour: Boolean = true,
    /** The weather locality — a place name. */
    val weatherPlace: String = "London",
    val weatherLatitude: Double = 51.5072,
    val weatherLongitude: Double = -0.1276,
    val livePreview: Boolean = true,
    /** Show the quality chip on the full-screen Player. */
    val videoChip: Boolean = true,
    /** Use the hardware decoders for fast playback. */
    val graphicsAcceleration: Boolean = true,
    /** Check a signed-in account's servers and sign it out if they all fail. */
    val autoLogout: Boolean = true,
    /** The default radio market (a country code of at most two letters). */
    val radioCountry: String = "GB",
    val bedtimeEnabled: Boolean = false,
    val bedtimeStartMinutes: Int = 21 * 60,
    val bedtimeEndMinutes: Int = 7 * 60,
    val introSeconds: Int = 85,
    /** The default audio/subtitle language for playback (one of [PlayLanguages.choices]). */
    val audioLanguage: String = "",
    val subtitleLanguage: String = "",
    val newsTicker: Boolean = false,
    val newsCountry: String = "",
    val newsFeed: String = "",
    /** The active AI assistant — an [AiProvider] id. */
    val aiProvider: String = "claude",
    /** The model sent to the assistant; blank until set. */
    val aiModel: String = "",
    /** Speak the assistant's replies aloud. */
    val aiSpeak: Boolean = true,
    /** Require the admin PIN before the assistant answers. */
    val aiRequirePin: Boolean = false,
    /** Stop a recording after this many minutes — 0 records until you stop it. */
    val recordMinutes: Int = 120,
    /** Where PC recordings/screenshots are saved (a folder); blank = the standard location. */
    val recordFolder: String = "",
    /** The folder to (re)scan for games on the PC; blank = the default folders. */
    val gamesFolder: String = "",
    /** Consoles the PC hides from its launcher (by console id, joined with commas). */
    val hiddenConsoles: String = "",
    /** Serve the phone-remote web page from the PC. */
    val webRemote: Boolean = false,
    val webPort: Int = 8765,
    /** Sharpen the PC web-remote page's poster art. */
    val sharpPage: Boolean = false,
    /** Phone-remote port the PC listens on. */
    val phonePort: Int = 8490,
    /** Allow voice search. */
    val voice: Boolean = false,
    /** Accept casts from other devices. */
    val castReceiver: Boolean = false,
    /** Accept mirrored streams for the PC player. */
    val mirrorReceiver: Boolean = true,
    /** A full-screen background picture (image path). Blank = the gradient. */
    val backgroundPicture: String = "",
    /** Folder the screensaver drifts photos from (blank = your Pictures folder). */
    val photoFolder: String = "",
    /** Start the screensaver after this many idle minutes (0 = this device's own). */
    val saverMinutes: Int = 0,
    /** Per-button values for a controller the standard mapping
     *  misses (joined with commas). */
    val padButtons: String = "0,1,2",
    /** Alert by email when a recording finishes or a scheduled reminder fires. */
    val emailAlerts: Boolean = false,
    /** The sync code shared across the household's PCs ("" = off). */
    val syncCode: String = "",
    /** How far skip-back / skip-forward jump, in seconds. */
    val skipSeconds: Int = 10,
    /** How often the cached IPTV channel catalogue refreshes itself, in hours. */
    val iptvCatalogRefreshHours: Int = 24,
    /** How long the mini-player stays on screen for without a button press (seconds). */
    val popupSeconds: Int = 10,
    /** Delete recordings older than this many days (0 = keep forever). */
    val recordKeepDays: Int = 0,
    /** UI warmth; 0 = off. */
    val uiWarmth: Int = 0,
    val startBufferSeconds: Float = 1.5f,
    val ttsSpeed: Float = 0.9f,
    val uiBrightness: Float = 1.0f,
    val uiContrast: Float = 1.0f,
    val uiSaturation: Float = 1.0f,
    val rememberPlace: Boolean = true,
    val autoPlayNext: Boolean = true,
    val storyAnimation: Boolean = true,
    val photoMemories: Boolean = true,
    /** Update the app overnight, in a quiet window. */
    val nightUpdate: Boolean = false,

    // --- Retro console launching (desktop) ---
    /** The RetroArch core library folder (.dll cores). Blank = derive from the RetroArch path. */
    val retroArch: String = "",
    /** Maximise a retro game's window on launch (RetroArch starts windowed). */
    val gameFullScreen: Boolean = true,
    /** Default RetroArch options for every launched title, as label + value
     *  pairs; see [retroChoices]. */
    val retroOptions: String = "",
) {
    // Writes every setting into one JSON object that [with] reads back, so the two must keep the
    // same key strings.
    @Suppress("CyclomaticComplexMethod")
    fun toJson(): JSONObject = JSONObject()
        .put("skin", skin).put("use24Hour", use24Hour)
        .put("weatherPlace", weatherPlace)
        .put("weatherLatitude", weatherLatitude).put("weatherLongitude", weatherLongitude)
        .put("livePreview", livePreview).put("pcVideoChip", videoChip)
        .put("pcGraphics", graphicsAcceleration)
        .put("autoLogout", autoLogout).put("radioCountry", radioCountry)
        .put("bedtimeEnabled", bedtimeEnabled).put("bedtimeStartMinutes", bedtimeStartMinutes)
        .put("bedtimeEndMinutes", bedtimeEndMinutes)
        .put("introSeconds", introSeconds)
        .put("audioLanguage", audioLanguage)
        .put("subtitleLanguage", subtitleLanguage)
        .put("newsTicker", newsTicker).put("newsCountry", newsCountry)
        .put("newsFeed", newsFeed).put("aiProvider", aiProvider).put("aiModel", aiModel)
        .put("aiSpeak", aiSpeak).put("aiRequirePin", aiRequirePin)
        .put("recordMinutes", recordMinutes)
        .put("pcRecordFolder", recordFolder).put("pcGamesFolder", gamesFolder)
        .put("hiddenConsoles", hiddenConsoles)
        .put("pcRetroArch", retroArch).put("pcGameFullScreen", gameFullScreen)
        .put("pcRetroOptions", retroOptions)
        .put("pcWebRemote", webRemote).put("pcWebPort", webPort).put("pcSharpPage", sharpPage).put("pcPhonePort", phonePort)
        .put("pcVoice", voice).put("pcCast", castReceiver)
        .put("pcMirror", mirrorReceiver)
        .put("pcBackground", backgroundPicture).put("pcPhotoFolder", photoFolder)
        .put("pcSaverMinutes", saverMinutes)
        .put("pcPadButtons", padButtons)
        .put("emailAlerts", emailAlerts).put("syncCode", syncCode)
        .put("startBufferSeconds", startBufferSeconds)
        .put("ttsSpeed", ttsSpeed)
        .put("uiBrightness", uiBrightness)
        .put("uiContrast", uiContrast)
        .put("uiSaturation", uiSaturation)
        .put("skipSeconds", skipSeconds)
        .put("iptvCatalogRefreshHours", iptvCatalogRefreshHours)
        .put("popupSeconds", popupSeconds)
        .put("recordKeepDays", recordKeepDays).put("uiWarmth", uiWarmth)
        .put("rememberPlace", rememberPlace).put("autoPlayNext", autoPlayNext)
        .put("storyAnimation", storyAnimation).put("photoMemories", photoMemories)
        .put("nightUpdate", nightUpdate)

    /**
     * Applies the settings in [o] over these ones. A missing, invalid or
     * out-of-range value keeps the current one.
     */
    fun with(o: JSONObject): Prefs = Prefs(
        skin = o.optString("skin", skin).takeIf { s -> skins.any { it.id == s } } ?: skin,
        use24Hour = o.optBoolean("use24Hour", use24Hour),
        weatherPlace = o.optString("weatherPlace", weatherPlace)
            .trim().take(60).ifBlank { weatherPlace },
        weatherLatitude = o.optDouble("weatherLatitude", weatherLatitude)
            .let { v -> if (-90.0 <= v && v <= 90.0) v else null } ?: weatherLatitude,
        weatherLongitude = o.optDouble("weatherLongitude", weatherLongitude)
            .let { v -> if (-180.0 <= v && v <= 180.0) v else null } ?: weatherLongitude,
        livePreview = o.optBoolean("livePreview", livePreview),
        videoChip = o.optBoolean("pcVideoChip", videoChip),
        graphicsAcceleration = o.optBoolean("pcGraphics", graphicsAcceleration),
        autoLogout = o.optBoolean("autoLogout", autoLogout),
        radioCountry = o.optString("radioCountry", radioCountry)
            .takeIf { s -> s.length <= 2 } ?: radioCountry,
        bedtimeEnabled = o.optBoolean("bedtimeEnabled", bedtimeEnabled),
        bedtimeStartMinutes = o.optInt("bedtimeStartMinutes", bedtimeStartMinutes)
            .let { v -> if (v in 0..1439) v else null } ?: bedtimeStartMinutes,
        bedtimeEndMinutes = o.optInt("bedtimeEndMinutes", bedtimeEndMinutes)
            .let { v -> if (v in 0..1439) v else null } ?: bedtimeEndMinutes,
        introSeconds = o.optInt("introSeconds", introSeconds)
            .let { v -> if (v in 10..200) v else null } ?: introSeconds,
        audioLanguage = o.optString("audioLanguage", audioLanguage)
            .takeIf { it in PlayLanguages.choices } ?: audioLanguage,
        subtitleLanguage = o.optString("subtitleLanguage", subtitleLanguage)
            .takeIf { it in PlayLanguages.choices } ?: subtitleLanguage,
        newsTicker = o.optBoolean("newsTicker", newsTicker),
        newsCountry = o.optString("newsCountry", newsCountry)
            .takeIf { s -> News.choices.contains(s) } ?: newsCountry,
        // A blank feed clears it; a link that doesn't clean up keeps the current one.
        newsFeed = o.optString("newsFeed", newsFeed)
            .trim().let { if (it.isEmpty()) "" else News.cleanLink(it).ifEmpty { newsFeed } },
        aiProvider = o.optString("aiProvider", aiProvider)
            .takeIf { s -> AiProvider.entries.any { p -> p.id == s } } ?: aiProvider,
        // A model id is a short, traversal-free string.
        aiModel = o.optString("aiModel", aiModel).trim().take(60)
            .takeIf { s -> s.matches(Regex("[A-Za-z0-9._:/-]*")) } ?: aiModel,
        aiSpeak = o.optBoolean("aiSpeak", aiSpeak),
        aiRequirePin = o.optBoolean("aiRequirePin", aiRequirePin),
        recordMinutes = o.optInt("recordMinutes", recordMinutes)
            .let { v -> if (v in 0..720) v else null } ?: recordMinutes,
        recordFolder = o.optString("pcRecordFolder", recordFolder),
        gamesFolder = o.optString("pcGamesFolder", gamesFolder),
        hiddenConsoles = o.optString("hiddenConsoles", hiddenConsoles).take(2000),
        webRemote = o.optBoolean("pcWebRemote", webRemote),
        webPort = o.optInt("pcWebPort", webPort)
            .let { p -> if (p in USER_PORTS) p else null } ?: webPort,
        sharpPage = o.optBoolean("pcSharpPage", sharpPage),
        phonePort = o.optInt("pcPhonePort", phonePort)
            .let { p -> if (p in USER_PORTS) p else null } ?: phonePort,
        voice = o.optBoolean("pcVoice", voice),
        castReceiver = o.optBoolean("pcCast", castReceiver),
        mirrorReceiver = o.optBoolean("pcMirror", mirrorReceiver),
        backgroundPicture = o.optString("pcBackground", backgroundPicture),
        photoFolder = o.optString("pcPhotoFolder", photoFolder),
        saverMinutes = o.optInt("pcSaverMinutes", saverMinutes)
            .let { v -> if (v in 0..120) v else null } ?: saverMinutes,
        padButtons = o.optString("pcPadButtons", padButtons),
        emailAlerts = o.optBoolean("emailAlerts", emailAlerts),
        syncCode = o.optString("syncCode", syncCode).take(30),
        skipSeconds = o.optInt("skipSeconds", skipSeconds)
            .takeIf { it in Choices.skip } ?: skipSeconds,
        iptvCatalogRefreshHours = o.optInt("iptvCatalogRefreshHours", iptvCatalogRefreshHours)
            .takeIf { it in Choices.catalogHours } ?: iptvCatalogRefreshHours,
        popupSeconds = o.optInt("popupSeconds", popupSeconds)
            .takeIf { it in Choices.popup } ?: popupSeconds,
        recordKeepDays = o.optInt("recordKeepDays", recordKeepDays)
            .takeIf { it in Choices.keepDays } ?: recordKeepDays,
        uiWarmth = o.optInt("uiWarmth", uiWarmth)
            .takeIf { it in Choices.warmth } ?: uiWarmth,
        startBufferSeconds = o.optDouble("startBufferSeconds", startBufferSeconds.toDouble())
            .toFloat().let { v -> if (v in 0.5f..10.0f) v else null } ?: startBufferSeconds,
        ttsSpeed = o.optDouble("ttsSpeed", ttsSpeed.toDouble()).toFloat()
            .let { v -> if (v in 0.5f..1.5f) v else null } ?: ttsSpeed,
        uiBrightness = o.optDouble("uiBrightness", uiBrightness.toDouble()).toFloat()
            .let { v -> if (v in 0.5f..1.5f) v else null } ?: uiBrightness,
        uiContrast = o.optDouble("uiContrast", uiContrast.toDouble()).toFloat()
            .let { v -> if (v in 0.5f..1.5f) v else null } ?: uiContrast,
        uiSaturation = o.optDouble("uiSaturation", uiSaturation.toDouble()).toFloat()
            .let { v -> if (v in 0f..2f) v else null } ?: uiSaturation,
        rememberPlace = o.optBoolean("rememberPlace", rememberPlace),
        autoPlayNext = o.optBoolean("autoPlayNext", autoPlayNext),
        storyAnimation = o.optBoolean("storyAnimation", storyAnimation),
        photoMemories = o.optBoolean("photoMemories", photoMemories),
        nightUpdate = o.optBoolean("nightUpdate", nightUpdate),

        retroArch = o.optString("pcRetroArch", retroArch),
        gameFullScreen = o.optBoolean("pcGameFullScreen", gameFullScreen),
        retroOptions = retroChoicesText(
            retroChoices(o.optString("pcRetroOptions", retroOptions)),
        ),
    )
}
