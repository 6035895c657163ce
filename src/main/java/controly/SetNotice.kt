package controly

/** The setter form many callers use for [AppModel.notice]. */
fun AppModel.setNotice(text: String?) {
    notice = text
}
