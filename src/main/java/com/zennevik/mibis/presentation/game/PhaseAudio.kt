/*
 * Plays the game's sound from Compose: looping music for each phase, a one-shot game-over clip and
 * a one-shot touch clip. The phase music player is remembered per phase and game-over state. A
 * disposable effect keyed on that player holds audio focus and playback, and frees both when the
 * player is replaced. Each one-shot clip creates a fresh player that releases itself on
 * completion.
 */
package com.zennevik.mibis.presentation.game

import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.zennevik.mibis.R

@Composable
fun PhaseAudio(
    phase: Int,
    combo: Int,
    phaseProgress: Float,
    successfulTouches: Int,
    gameOver: Boolean,
    muted: Boolean
) {
    val context = LocalContext.current
    // A new phase, or reaching game over, yields a new player (null once over), which re-keys the
    // effect below so the old player is stopped and released.
    val player = remember(phase, gameOver) {
        if (gameOver) null else MediaPlayer.create(context, phaseMusicResource(phase))
    }

    DisposableEffect(player) {
        val audioManager = context.getSystemService(AudioManager::class.java)
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()
        val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(audioAttributes)
            .setOnAudioFocusChangeListener { }
            .build()
        audioManager?.requestAudioFocus(focusRequest)
        player?.apply {
            isLooping = true
            start()
        }

        onDispose {
            // stop() can throw if the player's state forbids it; catching that keeps release and
            // focus abandonment running.
            player?.runCatching { stop() }
            player?.release()
            audioManager?.abandonAudioFocusRequest(focusRequest)
        }
    }

    // Runs after every successful recomposition, so toggling muted takes effect without restarting
    // the track.
    SideEffect {
        val volume = if (muted) 0f else 0.64f
        player?.setVolume(volume, volume)
    }
}

@Composable
fun GameOverAudio(gameOver: Boolean, muted: Boolean) {
    val context = LocalContext.current

    LaunchedEffect(gameOver) {
        if (!gameOver || muted) return@LaunchedEffect
        val player = MediaPlayer.create(context, R.raw.game_over)
        player?.apply {
            setVolume(0.82f, 0.82f)
            setOnCompletionListener { it.release() }
            start()
        }
    }
}

@Composable
fun MibiTouchAudio(hitSequence: Int, muted: Boolean) {
    val context = LocalContext.current
    // Seeded with the starting value so entering composition plays nothing; only a later, larger
    // hitSequence makes a sound.
    var lastSequence by remember { mutableIntStateOf(hitSequence) }

    LaunchedEffect(hitSequence) {
        if (hitSequence <= lastSequence || muted) return@LaunchedEffect
        lastSequence = hitSequence
        val player = MediaPlayer.create(context, R.raw.toque)
        player?.apply {
            setVolume(0.72f, 0.72f)
            setOnCompletionListener { it.release() }
            start()
        }
    }
}

/**
 * Cycles every ten phases: phases 1 and 11 give index 0, phase 10 gives 9 and falls to else, and
 * phase 0 gives -1, also else.
 */
private fun phaseMusicResource(phase: Int): Int = when ((phase - 1) % 10) {
    0 -> R.raw.base_musical
    1 -> R.raw.phase_02
    2 -> R.raw.phase_03
    3 -> R.raw.phase_04
    4 -> R.raw.phase_05
    5 -> R.raw.phase_06
    6 -> R.raw.phase_07
    7 -> R.raw.phase_08
    8 -> R.raw.phase_09
    else -> R.raw.phase_10
}
