/*
 * Bundles what CastHost.show receives: media URL, display title, still-image flag.
 */
package controly

class CastRequest(val url: String, val title: String, val isImage: Boolean)
