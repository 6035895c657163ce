/*
 * Value type that gives an id and a name an integer cost.
 */
package controly

data class Reward(val id: String, val name: String, val cost: Int)
