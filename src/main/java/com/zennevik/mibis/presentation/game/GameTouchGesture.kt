/*
 * Turns one pointer gesture into engine calls. The first down becomes a touch plus a zero-delta
 * move. Each later event becomes a move carrying its offset from the previous position. When the
 * pointer lifts or events run out, the gesture ends with a leave.
 */
package com.zennevik.mibis.presentation.game

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.zennevik.mibis.game.GameEngine

class GameTouchGesture(
    private val engine: GameEngine,
    private val width: Float,
    private val height: Float,
    private val frame: MutableIntState
) {
    suspend fun AwaitPointerEventScope.handleGesture() {
        // Already-consumed downs still start a gesture
        val down = awaitFirstDown(requireUnconsumed = false)
        var previous = down.position
        engine.touch(previous, width, height)
        engine.pointerMove(previous, Offset.Zero)
        // Only the initial down bumps the frame counter; the moves in the loop below do not.
        frame.intValue = frame.intValue + 1
        var pressed = true
        while (pressed) {
            // Only the first change in each event is followed. An event with no changes ends the
            // gesture as if the pointer had been released.
            val change = awaitPointerEvent().changes.firstOrNull() ?: break
            // Example: with previous at (10,10) and the new position at (14,7), the delta is
            // (4,-3).
            val delta = change.position - previous
            previous = change.position
            engine.pointerMove(previous, delta)
            pressed = change.pressed
            change.consume()
        }
        engine.pointerLeave()
    }
}
