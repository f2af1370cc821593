/*
 * Plays a stream URL in a composable through one ExoPlayer shown inside a PlayerView. The player
 * is created once, reloaded whenever the URL changes and released when the composable leaves the
 * composition.
 */
package com.zalrolio.canada

import android.widget.FrameLayout
import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

@OptIn(UnstableApi::class)
@Composable
fun KtvPlayer(streamUrl: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // remember keeps the same player across recompositions, so a new URL reuses it instead of
    // building another.
    val player = remember {
        ExoPlayer.Builder(context).build().apply { playWhenReady = true }
    }
    // Keyed on streamUrl, this runs again on each URL change: stopping and clearing first drops
    // the old item before the new one is prepared and played.
    LaunchedEffect(streamUrl) {
        player.stop()
        player.clearMediaItems()
        player.setMediaItem(MediaItem.fromUri(streamUrl))
        player.prepare()
        player.play()
    }
    AndroidView(
        factory = { ctx ->
            PlayerView(ctx).apply {
                this.player = player
                useController = true
                // Keeps the display awake while the view is attached.
                keepScreenOn = true
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            }
        },
        modifier = modifier.fillMaxSize().background(Color.Black),
        update = { it.player = player }
    )
    // Release happens only here, because a released player cannot be used again.
    DisposableEffect(player) {
        onDispose { player.stop(); player.clearMediaItems(); player.release() }
    }
}
