/*
 * Tuning constants for mibi counts, phases, speed, fear, dodging and unlock thresholds.
 */
package com.zennevik.mibis.game

object GameConfig {
    const val INITIAL_MIBIS = 5
    const val MAX_ACTIVE_MIBIS = 10
    const val LEARNING_THRESHOLD = 15

    const val PHASE_COUNT = 10
    const val PHASE_DURATION_MILLIS = 120_000L  // 2 minutos por fase.
    /**
     * 60 frames per second times 120 seconds gives 7200 frames, matching the millisecond duration
     * above.
     */
    const val PHASE_DURATION_FRAMES = 60 * 120L

    const val INITIAL_SPEED = 4.5f
    const val MAX_SPEED = 9.5f
    const val TOUCH_MEMORY_SIZE = 50
    const val FORCE_FIELD_DURATION_MILLIS = 10_000L
    /**
     * 60 * (10000 / 1000f) gives 600f, a Float, unlike the Long phase frame count.
     */
    const val FORCE_FIELD_DURATION_FRAMES = 60 * (FORCE_FIELD_DURATION_MILLIS / 1_000f)
    const val DANGER_MEMORY_SIZE = 8
    const val DANGER_MEMORY_RADIUS = 240f

    const val POINTER_AWARENESS_DISTANCE = 280f
    const val FEAR_DISTANCE = 180f
    const val POINTER_DODGE_STRENGTH = 9.0f

    const val MIN_MIBI_SIZE = 70f
    const val MAX_MIBI_SIZE = 100f
    const val MAX_FEAR = 1.0f
    const val WANDER_STRENGTH = 0.12f

    const val SHIELD_UNLOCK_TOUCHES = 6
    const val WINGS_UNLOCK_TOUCHES = 14
    const val ADVANCED_DODGE_TOUCHES = 24
    const val HIT_REACTION_DISTANCE = 520f
}
