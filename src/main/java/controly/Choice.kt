/*
 * A private menu entry that pairs an icon, a label and an optional picture with an action.
 */
package controly

private class Choice(
    val icon: String,
    val label: String,
    val picture: String = "",
    val action: () -> Unit,
)
