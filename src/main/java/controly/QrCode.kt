/*
 * Encodes [text] into a QR bit matrix and paints every set module as a black square on a padded
 * white 240 dp canvas. The matrix is built once for each distinct text and is redrawn at whatever
 * size the canvas has.
 */
package controly

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/** [text] as a QR code, black on white as phone cameras read it best. */
@Composable
fun QrCode(text: String, modifier: Modifier = Modifier) {
    // Width and height 0 ask for the matrix at its smallest size. Keyed on text, the matrix is
    // rebuilt only when the text changes.
    val matrix = remember(text) { QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0) }
    Canvas(modifier.size(240.dp).background(Color.White).padding(8.dp)) {
        // One cell per module across the shorter side. For example, a 33-module matrix on a
        // 224-pixel square gives cells of about 6.8 pixels.
        val cell = size.minDimension / matrix.width
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
            if (matrix[x, y]) drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell, cell))
        }
    }
}
