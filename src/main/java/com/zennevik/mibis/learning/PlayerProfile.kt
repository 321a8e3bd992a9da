package com.zennevik.mibis.learning

/**
 * TouchAnalyzer and LearningEngine change this object in place, and a copy() stops receiving those
 * updates.
 */
data class PlayerProfile(

    var totalTouches: Int = 0,
    var successfulTouches: Int = 0,

    // Rasgos psicológicos del jugador
    var aggression: Float = 0f,
    var patience: Float = 0f,
    var impulsiveness: Float = 0f,
    var empathy: Float = 0f,

    // Zonas de la pantalla donde suele tocar (0–1)
    var preferredX: Float = 0.5f,
    var preferredY: Float = 0.5f,

    // Tiempo de reacción promedio
    var averageReactionTime: Long = 0L
)
