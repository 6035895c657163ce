/*
 * Immutable value for one radio station, compared by all five fields.
 */
package controly

data class RadioStation(val id: String, val name: String, val url: String, val icon: String, val country: String)
