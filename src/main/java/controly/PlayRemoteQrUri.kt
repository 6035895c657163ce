package controly

import java.util.Base64

/**
 * The picture beside the phone app's store link. Stand-in art: a plain dark square marked "QR",
 * as a data address, which the page's security policy allows.
 */
val playRemoteQrUri: String = "data:image/svg+xml;base64," + Base64.getEncoder().encodeToString(
    ("<svg xmlns='http://www.w3.org/2000/svg' width='160' height='160'>" +
        "<rect width='160' height='160' fill='#202020'/>" +
        "<text x='80' y='92' font-size='32' font-family='sans-serif' fill='#ffffff' text-anchor='middle'>QR</text>" +
        "</svg>").toByteArray(Charsets.UTF_8),
)
