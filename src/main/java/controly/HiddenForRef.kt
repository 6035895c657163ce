/*
 * Function object passing an IptvKind to AppModel.hiddenFor and returning its set.
 */
package controly

internal class HiddenForRef(private val receiver: AppModel) : (IptvKind) -> Set<String> {
    override fun invoke(kind: IptvKind): Set<String> = receiver.hiddenFor(kind)
}
