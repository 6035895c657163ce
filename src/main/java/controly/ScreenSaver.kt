package controly

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The screen saver's photos, one every ten seconds from the folder in Settings › General (the
 * Pictures folder when none is chosen). With photo memories on, photos taken on this day in
 * earlier years come first, with their caption.
 */
@Composable
fun ScreenSaver(model: AppModel) {
    val prefs = model.store.prefs
    val folder = prefs.photoFolder.ifBlank { File(System.getProperty("user.home"), "Pictures").path }
    var photo by remember { mutableStateOf<ImageBitmap?>(null) }
    var caption by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(folder, prefs.photoMemories) {
        val order = withContext(Dispatchers.IO) {
            val files = Pictures.find(folder).shuffled()
            // The dates are read from the photos themselves, so only the first few hundred are looked at.
            val memories = if (prefs.photoMemories) files.take(300).mapNotNull { f -> PhotoMemories.yearsAgo(f)?.let { f to it } } else emptyList()
            memories + files.filter { f -> memories.none { it.first == f } }.map { it to null }
        }
        var next = 0
        while (order.isNotEmpty()) {
            val (file, years) = order[next++ % order.size]
            withContext(Dispatchers.IO) { Pictures.load(file) }?.let {
                photo = it
                caption = years?.let(PhotoMemories::caption)
            }
            delay(10_000)
        }
    }
    Box(Modifier.fillMaxSize()) {
        photo?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
        caption?.let {
            Text(
                it, color = Color.White, fontSize = 22.sp,
                modifier = Modifier.align(Alignment.BottomStart).padding(32.dp)
                    .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(10.dp)).padding(horizontal = 18.dp, vertical = 10.dp),
            )
        }
    }
}
