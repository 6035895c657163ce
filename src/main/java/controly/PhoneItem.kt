package controly

/** Something the phone or the player can name and choose: a screen, a site, a channel or a light. */
data class PhoneItem(val id: String, val name: String)
