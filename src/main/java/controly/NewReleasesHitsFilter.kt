/*
 * Passes each kind straight to model.hiddenFor and returns that set.
 */
package controly

/** Referência ligada a AppModel.hiddenFor. */
internal class NewReleasesHitsFilter(
    private val model: AppModel,
) : (IptvKind) -> Set<String> {
    override fun invoke(kind: IptvKind): Set<String> = model.hiddenFor(kind)
}
