package controly

/** Сохранённый список воспроизведения: id, имя и ссылка. */
data class OwnPlaylist(val id: String, val name: String, val link: String = "") {
    /** Список из файла: ссылка пустая. */
    val fromFile get() = link.isEmpty()
}
