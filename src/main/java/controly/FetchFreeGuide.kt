/*
 * Passes a GuideLink to the store's free-guide fetcher and returns its File.
 */
package controly

import java.io.File

internal fun fetchFreeGuide(model: AppModel, made: GuideLink): File =
    model.store.freeGuides.fetch(made, true)
