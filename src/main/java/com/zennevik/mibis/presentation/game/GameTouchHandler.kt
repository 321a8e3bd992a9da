/*
 * Installs pointer handling on a Compose input scope. awaitEachGesture restarts after each gesture
 * ends and builds a fresh GameTouchGesture every time, so position state never carries over
 * between gestures.
 */
package com.zennevik.mibis.presentation.game

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.zennevik.mibis.game.GameEngine

class GameTouchHandler(
    private val engine: GameEngine,
    private val width: Float,
    private val height: Float,
    private val frame: MutableIntState
) {
    suspend fun PointerInputScope.handlePointerInput() {
        awaitEachGesture {
            GameTouchGesture(engine, width, height, frame).run { handleGesture() }
        }
    }
}
