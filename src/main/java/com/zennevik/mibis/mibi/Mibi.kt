/*
 * Holds the mutable state of one mibi: position, velocity and size, plus timers, phases and flags,
 * with only id and type fixed once built.
 */
package com.zennevik.mibis.mibi

import androidx.compose.ui.geometry.Offset

/**
 * As a data class, equality, hashCode and copy cover every constructor field, including the var
 * ones, so results change as the state moves.
 */
data class Mibi(
    val id: Long,
    val type: MibiType,
    var position: Offset,
    var velocity: Offset,
    var size: Float,
    var fear: Float = 0f,
    var observing: Boolean = false,
    var alive: Boolean = true,
    var expression: MibiExpression = MibiExpression.CURIOUS,
    var reactionTime: Float = 0f,
    var wanderPhase: Float = 0f,
    var blinkPhase: Float = 0f,
    var gazeDirection: Offset = Offset.Zero,
    var attentionTarget: Offset? = null,
    var attentionTime: Float = 0f,
    var shieldEnergy: Float = 0f,
    var shieldTimeFrames: Float = 0f,
    var shieldExpiresAtMillis: Long = 0L,
    var protectedById: Long? = null,
    var teleportReadyAtMillis: Long = 0L,
    var hasWings: Boolean = true,
    var wingPhase: Float = 0f,
    var evolutionStage: Int = 0
)
