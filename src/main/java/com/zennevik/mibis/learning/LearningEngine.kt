/*
 * Once the profile holds enough touches, turns the player's preferred screen fraction back into
 * pixels. When a mibi lies within fear distance of that point, it pushes the mibi straight away,
 * raises its fear and makes it look scared.
 */
package com.zennevik.mibis.learning

import androidx.compose.ui.geometry.Offset
import com.zennevik.mibis.game.GameConfig
import com.zennevik.mibis.mibi.Mibi
import com.zennevik.mibis.mibi.MibiExpression
import kotlin.math.sqrt

class LearningEngine {

    fun applyLearning(
        mibi: Mibi,
        profile: PlayerProfile,
        width: Float,
        height: Float
    ) {

        if (profile.totalTouches < GameConfig.LEARNING_THRESHOLD) return

        val dangerX = profile.preferredX * width
        val dangerY = profile.preferredY * height
        val dangerPoint = Offset(dangerX, dangerY)

        val distance = distanceBetween(mibi.position, dangerPoint)

        // Si la zona de peligro está cerca
        if (distance < GameConfig.FEAR_DISTANCE) {
            escapeFrom(mibi, dangerPoint)
            mibi.fear += 0.01f
            mibi.expression = MibiExpression.SCARED
        }
    }

    private fun escapeFrom(mibi: Mibi, danger: Offset) {

        val dx = mibi.position.x - danger.x
        val dy = mibi.position.y - danger.y

        val length = sqrt(dx * dx + dy * dy)

        // A mibi exactly on the danger point has no direction to flee, so its velocity is left
        // unchanged.
        if (length == 0f) return

        // This is the unit vector times 6: dx 3 and dy 4 give length 5 and a velocity of (3.6,
        // 4.8).
        mibi.velocity = Offset(
            (dx / length) * 6f,
            (dy / length) * 6f
        )
    }

    private fun distanceBetween(a: Offset, b: Offset): Float {
        val dx = a.x - b.x
        val dy = a.y - b.y
        return sqrt(dx * dx + dy * dy)
    }
}
