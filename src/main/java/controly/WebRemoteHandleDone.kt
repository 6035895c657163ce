/*
 * Function object returning the string list from WindowsShares.myAddresses.
 */
package controly

internal class WebRemoteHandleDone(private val receiver: WindowsShares) : () -> List<String> {
    override fun invoke(): List<String> = receiver.myAddresses()
}
