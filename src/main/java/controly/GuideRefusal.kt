package controly

/** Why a guide link can't be added, or null when it can: not a web address, already there, or the list is full. */
fun guideRefusal(model: AppModel, link: String): String? {
    val guides = model.store.freeTv.guides
    return when {
        link.length > 2000 || !isWebAddress(link) -> "That isn't a web address."
        guides.any { it.link == link } -> "That guide is already added."
        guides.size >= MAX_GUIDES -> "You can add up to $MAX_GUIDES guides. Remove one first."
        else -> null
    }
}
