/*
 * A content-type function that returns null for every item, whatever its value.
 */
package controly

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
