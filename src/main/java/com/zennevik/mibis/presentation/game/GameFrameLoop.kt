/*
 * Advances the game once per display frame. Each frame callback runs one engine update unless the
 * finish dialog is showing, then bumps a shared frame counter. The loop stops when the coroutine
 * scope is cancelled.
 */
package com.zennevik.mibis.presentation.game

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import com.zennevik.mibis.game.GameEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

class GameFrameLoop(
    private val engine: GameEngine,
    private val width: Float,
    private val height: Float,
    private val playableTop: Float,
    private val showFinishDialog: MutableState<Boolean>,
    private val frame: MutableIntState
) {
    suspend fun CoroutineScope.runFrames() {
        while (isActive) {
            withFrameNanos {
                if (!showFinishDialog.value) {
                    engine.update(width, height, playableTop)
                }
                // The counter increments even while the dialog pauses updates, so its readers see
                // a new value every frame.
                frame.intValue = frame.intValue + 1
            }
        }
    }
}
