/*
 * Builds one mibi with a random type, size, spawn point, velocity and starting animation phases,
 * placed inside a width-by-height area.
 */
package com.zennevik.mibis.mibi

import androidx.compose.ui.geometry.Offset
import com.zennevik.mibis.game.GameConfig
import kotlin.random.Random

object MibiFactory {
    fun create(width: Float, height: Float): Mibi {
        val type = MibiType.entries.random()
        val size = GameConfig.MIN_MIBI_SIZE + Random.nextFloat() * (GameConfig.MAX_MIBI_SIZE - GameConfig.MIN_MIBI_SIZE)
        // The centre then spans size/2 to width minus size/2, for example 10 to 90 for width 100
        // and size 20; the floor of 1 keeps the range positive in tiny areas.
        val safeWidth = (width - size).coerceAtLeast(1f)
        val safeHeight = (height - size).coerceAtLeast(1f)

        return Mibi(
            id = System.nanoTime(),
            type = type,
            position = Offset(
                x = size / 2f + Random.nextFloat() * safeWidth,
                y = size / 2f + Random.nextFloat() * safeHeight
            ),
            velocity = Offset(
                x = (Random.nextFloat() * 2f - 1f) * GameConfig.INITIAL_SPEED,
                y = (Random.nextFloat() * 2f - 1f) * GameConfig.INITIAL_SPEED
            ),
            size = size,
            wanderPhase = Random.nextFloat() * 6.283f,
            blinkPhase = Random.nextFloat() * 180f,
            wingPhase = Random.nextFloat() * 6.283f
        )
    }
}
