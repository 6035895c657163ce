package controly

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import kotlinx.coroutines.delay

/**
 * Everything behind the licence wall: the set-up tour on a first run, the profile chooser while
 * nobody is signed in, else the tab bar over the open section's page; over them the player, the
 * top popup, the notice line, the welcome card and the cover of the screen saver and sleep timer.
 */
@Composable
fun TvScreen(model: AppModel, web: WebRemote, player: Player?, preview: Player?, controls: Controls) = CompositionLocalProvider(
    // Text given no colour takes the skin's, so it reads on the dark page.
    LocalContentColor provides Skin.ink, androidx.compose.material.LocalContentColor provides Skin.ink,
) {
    Box(Modifier.fillMaxSize()) {
        BackgroundPicture(model.store.prefs.backgroundPicture, Modifier.fillMaxSize())
        SeasonEffect(seasonOf(LocalDate.now().monthValue), Modifier.fillMaxSize())
        when {
            model.setup.open -> SetupTour(model)
            model.store.profiles.isNotEmpty() && model.store.active == null -> ProfileChooser(model)
            else -> Column(Modifier.fillMaxSize()) {
                TabBar(model)
                Box(Modifier.weight(1f).fillMaxSize().padding(horizontal = 32.dp, vertical = 16.dp)) {
                    SectionPage(model.section, model, web, player)
                }
            }
        }
        if (model.watching != null && player != null) PlayerScreen(model, player, controls)
        // The corner camera stays over whatever plays, on the shared preview player.
        val corner = model.cornerCamera
        if (corner != null && preview != null) {
            val top = model.store.cameras.cornerTop
            CameraView(corner, inGrid = true, preview, shared = true, modifier = Modifier.align(if (top) Alignment.TopEnd else Alignment.BottomEnd)
                .padding(24.dp).size(400.dp, 225.dp))
        }
        model.casting.picture?.let { CastPicture(it) }
        CastPlayback(model, player)
        model.mirroring.session?.let { MirrorScreen(it) }
        ViewedBadge(model, Modifier.align(Alignment.TopEnd).padding(16.dp))
        model.popups.lastOrNull()?.let { PopupHost(model, it) }
        model.welcome?.let { WelcomeCard(model, it) }
        model.notice?.let { text ->
            LaunchedEffect(text) {
                delay(6_000)
                if (model.notice == text) model.notice = null
            }
            Text(
                text, color = Skin.ink, fontSize = 18.sp,
                modifier = Modifier.align(Alignment.BottomCenter).padding(32.dp)
                    .background(Skin.panel, RoundedCornerShape(12.dp)).padding(horizontal = 24.dp, vertical = 14.dp),
            )
        }
        if (model.covered) {
            Box(
                Modifier.fillMaxSize().background(Color.Black.copy(alpha = if (model.sleep.asleep) 1f else 0.92f))
                    // A move or a press wakes; not the enter the cover gets as it comes under a resting pointer.
                    .pointerInput(Unit) {
                        awaitPointerEventScope {
                            do { val type = awaitPointerEvent().type } while (type != PointerEventType.Move && type != PointerEventType.Press)
                            model.wake()
                        }
                    },
            ) { if (model.saver && !model.sleep.asleep) ScreenSaver(model) }
        }
    }
}

/** The popup on top of the stack, over a dimmed screen; the highlight goes into it and stays there. */
@Composable
private fun PopupHost(model: AppModel, popup: Popup) {
    val entry = remember(popup) { FocusRequester() }
    Box(
        // Pointer events stop here, so nothing under the popup reacts; Back closes it.
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f))
            .pointerInput(popup) { awaitPointerEventScope { consumePointerEvents() } },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier.onFocusChanged { model.popupHasHighlight = it.hasFocus }
                .focusRequester(entry).focusGroup(),
        ) { popup.content() }
    }
    LaunchedEffect(popup) {
        model.popupEntry = entry
        model.popupHasHighlight = false
        runCatching { entry.requestFocus() }
    }
}
