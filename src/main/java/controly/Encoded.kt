package controly

import java.net.URLEncoder

/** Form encoding in UTF-8, for a value put into a query string. */
fun encoded(s: String): String = URLEncoder.encode(s, "UTF-8")
