/*
 * Keeps a bounded window of recent touch positions, counts each touch in the player profile, and
 * after every touch saves the window's mean position as a fraction of the screen size.
 */
package com.zennevik.mibis.game

import androidx.compose.ui.geometry.Offset
import com.zennevik.mibis.learning.PlayerProfile

class TouchAnalyzer {

    private val touches = mutableListOf<Offset>()

    fun registerTouch(
        position: Offset,
        width: Float,
        height: Float,
        profile: PlayerProfile
    ) {

        touches.add(position)

        if (touches.size > GameConfig.TOUCH_MEMORY_SIZE) {
            // Drops the oldest touch so that the average follows only recent play.
            touches.removeAt(0)
        }

        profile.totalTouches++

        updatePreferredArea(width, height, profile)
    }

    private fun updatePreferredArea(
        width: Float,
        height: Float,
        profile: PlayerProfile
    ) {

        if (touches.isEmpty()) return
        if (width <= 0f || height <= 0f) return

        val avgX = touches.map { it.x }.average().toFloat()
        val avgY = touches.map { it.y }.average().toFloat()

        // For example, an average x of 300 on a 600-wide screen gives 0.5.
        profile.preferredX = avgX / width
        profile.preferredY = avgY / height
    }
}
