/*
 * Holds an id, name and about text, plus a function turning one string into another.
 */
package controly

class CommunityList(
    val id: String,
    val name: String,
    val about: String,
    val address: (String) -> String,
)
