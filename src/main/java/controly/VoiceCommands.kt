package controly

/**
 * The sentences voice control listens for (said after "Controly"), each with what it does:
 * the remote's keys, "open" for each screen and website, "watch" for each favourite channel,
 * and "on"/"off" for each light and for all of them. A sentence that two things share goes to
 * the first.
 */
fun voiceCommands(
    screens: List<PhoneItem>,
    sites: List<PhoneItem>,
    channels: List<PhoneItem>,
    lights: List<PhoneItem>,
): Map<String, VoiceCommand> {
    val out = LinkedHashMap<String, VoiceCommand>()
    fun add(words: String, action: VoiceAction, shows: String) {
        val key = words.trim().lowercase().replace(Regex("\\s+"), " ")
        if (key.isNotEmpty()) out.putIfAbsent(key, VoiceCommand(action, shows))
    }
    add("go home", VoiceAction.Press("home"), "Home")
    add("go back", VoiceAction.Press("back"), "Back")
    add("pause", VoiceAction.Press("pause"), "Paused")
    add("play", VoiceAction.Press("resume"), "Playing")
    add("louder", VoiceAction.Press("volup"), "Louder")
    add("quieter", VoiceAction.Press("voldown"), "Quieter")
    add("mute", VoiceAction.Press("mute"), "Mute")
    add("next channel", VoiceAction.Press("chup"), "Next channel")
    add("previous channel", VoiceAction.Press("chdown"), "Previous channel")
    for (screen in screens) add("open ${screen.name}", VoiceAction.Open("screen", screen.id), "Opening ${screen.name}")
    for (site in sites) add("open ${site.name}", VoiceAction.Open("site", site.id), "Opening ${site.name}")
    for (channel in channels) add("watch ${channel.name}", VoiceAction.Open("channel", channel.id), "Watching ${channel.name}")
    if (lights.isNotEmpty()) {
        add("lights on", VoiceAction.Light("all", true), "Lights on")
        add("lights off", VoiceAction.Light("all", false), "Lights off")
    }
    for (light in lights) {
        add("${light.name} on", VoiceAction.Light(light.id, true), "${light.name} on")
        add("${light.name} off", VoiceAction.Light(light.id, false), "${light.name} off")
    }
    return out
}
