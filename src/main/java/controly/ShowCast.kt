package controly

/**
 * Puts what was cast on the screen: a picture over everything, or a video in the
 * player. Runs on the Swing event thread.
 */
fun showCast(model: AppModel, request: CastRequest) {
    model.wake()
    // The cast takes the screen, so a mirrored phone and open popups give way.
    if (model.mirroring.active) model.mirroring.stop("Something was cast to the PC.")
    model.popups.clear()
    if (request.isImage) {
        model.casting.picture = request
    } else {
        model.casting.picture = null
        model.watching = Watching.Video(request.title, request.url, key = "cast:${request.url}")
    }
}
