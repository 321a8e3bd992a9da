/*
 * One particle with mutable position, velocity and life, and fixed size and color.
 */
package com.zennevik.mibis.game

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

data class MibiParticle(
    var position: Offset,
    var velocity: Offset,
    var life: Float,
    val size: Float,
    val color: Color
)
