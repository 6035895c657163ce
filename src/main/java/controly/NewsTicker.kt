/*
 * Shows one line of headlines on Home, fed by a single NewsDesk that outlives any one composition.
 * A loop tied to the chosen source calls desk.step on the IO dispatcher. It then copies either the
 * desk's headlines or its trouble text into remembered state, which the row draws. The desk's
 * fetch function uses one shared OkHttp client with fixed timeouts.
 */
package controly

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * One client serves every pull, with a 10-second connect timeout and a 20-second read timeout, so
 * a stalled connection gives up instead of waiting without end.
 */
private val newsHttp = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build()

/** The one news desk, kept while the program runs; its feed is read with a plain GET, at most 2 MB. */
private val desk = NewsDesk { link ->
    newsHttp.newCall(Request.Builder().url(link).header("User-Agent", "ControlyTV/1.0").build()).execute().use { answer ->
        check(answer.isSuccessful) { "The feed answered ${answer.code}" }
        // readNBytes stops at 2 MB, so a larger feed arrives cut short rather than whole.
        answer.body.byteStream().readNBytes(2 * 1024 * 1024)
    }
}

/** The news ticker on Home: the outlet's name, then its headlines moving along one line. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun NewsTicker(model: AppModel) {
    val prefs = model.store.prefs
    // Worked out again on each recomposition from the prefs and the system locale's country; the
    // loop below restarts only when the result is unequal to the last.
    val source = News.source(prefs.newsCountry, Locale.getDefault().country, prefs.newsFeed)
    // Starts empty until the first step has run.
    var line by remember { mutableStateOf("") }
    LaunchedEffect(source) {
        // The desk decides when a pull is due; a look every few seconds is enough for it.
        while (true) {
            // step may make the blocking fetch above, so it runs off the UI thread; the current
            // time lets the desk judge whether a pull is due.
            withContext(Dispatchers.IO) { desk.step(source, System.currentTimeMillis()) }
            // When there are headlines, News.line joins them into one string; when there are none,
            // the desk's trouble text is shown instead.
            line = desk.headlines.takeIf { it.isNotEmpty() }?.let(News::line) ?: desk.trouble
            delay(NewsTimes.GAP)
        }
    }
    Row(
        Modifier.fillMaxWidth().background(Skin.panel, RoundedCornerShape(10.dp)).padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without a source, the label falls back to "News".
        Text(source?.outlet ?: "News", color = Skin.accent, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        // weight(1f) gives the text the rest of the row, and basicMarquee with Int.MAX_VALUE
        // iterations keeps it scrolling for as long as it is shown.
        Text(line, color = Skin.ink, fontSize = 17.sp, maxLines = 1, modifier = Modifier.weight(1f).basicMarquee(Int.MAX_VALUE))
    }
}
