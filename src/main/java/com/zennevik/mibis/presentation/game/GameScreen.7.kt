package com.zennevik.mibis.presentation.game

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.sin

// Drawing helpers for the scenic backdrops of the game:
// desert, glacier, volcanic, ocean and ruins, plus the wind-swayed vegetation.
private fun DrawScope.drawDesertEnvironment(elapsed: Float, wind: Float) {
    val dune = Color(0xFFE8C187)
    for (i in 0..31) {
        val speed = 34f + (i % 6)
        // The extra 120 with the minus 60 lets streaks enter and leave 60 px beyond each side
        // instead of popping in at the edge.
        val x = ((i * 73f + elapsed * speed + wind * 45f) % (size.width + 120f)) - 60f
        val y = size.height * (0.34f + (i % 13) * 0.048f) + sin(elapsed * 0.5f + i) * 17f
        drawLine(
            color = dune.copy(alpha = 0.13f),
            start = Offset(x, y),
            end = Offset(x + 38f + wind * 20f, y - 4f),
            strokeWidth = 1.4f,
        )
    }
    val heat = Color(0xFFD7A969)
    for (i in 0..3) {
        val x = ((elapsed * (11f + i * 2f) + i * 260f) % (size.width + 340f)) - 170f
        val y = size.height * (0.55f + i * 0.10f)
        drawOval(
            color = heat.copy(alpha = 0.07f),
            topLeft = Offset(x, y),
            size = Size(360f, 54f),
        )
    }
}

private fun DrawScope.drawGlacierEnvironment(elapsed: Float, wind: Float) {
    for (i in 0..45) {
        val speed = 17f + (i % 5)
        val y = ((i * 131f + elapsed * (42f + i % 7)) % size.height)
        val x = ((i * 89f + elapsed * speed + wind * 55f) % (size.width + 80f)) - 40f
        drawCircle(
            color = Color.White.copy(alpha = 0.38f + (i % 4) * 0.08f),
            radius = 1.5f + (i % 3),
            center = Offset(x, y),
        )
    }
    val aurora = Path().apply {
        moveTo(-30f, size.height * 0.16f)
        cubicTo(
            size.width * 0.25f, size.height * (0.08f + sin(elapsed * 0.25f) * 0.03f),
            size.width * 0.72f, size.height * 0.23f,
            size.width + 30f, size.height * 0.12f,
        )
    }
    drawPath(
        path = aurora,
        color = Color(0xFF80FFCB).copy(alpha = 0.13f),
        style = Stroke(width = 34f),
    )
}

private fun DrawScope.drawVolcanicEnvironment(elapsed: Float, wind: Float) {
    for (i in 0..41) {
        // Embers are drawn at height minus rise, so they climb upward.
        val rise = (i * 97f + elapsed * (34f + i % 8)) % size.height
        val sway = sin(elapsed + i) * 20f
        val x = ((i * 67f + sway) % size.width) + wind * 25f
        drawCircle(
            color = if (i % 3 == 0) Color.White.copy(alpha = 0.22f) else Color(0xFFFF9A48).copy(alpha = 0.55f),
            radius = 1.5f + (i % 3),
            center = Offset(x, size.height - rise),
        )
    }
    val lava = Color(0xFFBDE4F2)
    for (i in 0..27) {
        val y = (i * 73f + elapsed * 180f) % size.height
        val x = ((i * 113f + elapsed * 105f) % (size.width + 100f)) - 50f
        drawLine(
            color = lava.copy(alpha = 0.20f),
            start = Offset(x, y),
            end = Offset(x - 12f, y + 42f),
            strokeWidth = 1.5f,
        )
    }
}

private fun DrawScope.drawOceanEnvironment(elapsed: Float) {
    val foam = Color(0xFFD9FBFF)
    for (i in 0..33) {
        // Bubbles rise from the bottom edge and wrap 50 px above the top.
        val y = size.height - ((i * 83f + elapsed * (18f + i % 7)) % (size.height + 50f))
        // Adding the width before the modulo keeps the result non-negative when the sway is
        // negative, as long as the width exceeds 34.
        val x = ((i * 97f + sin(elapsed * 0.45f + i) * 34f + size.width) % size.width)
        drawCircle(
            color = foam.copy(alpha = 0.34f),
            radius = 2f + (i % 5),
            center = Offset(x, y),
            style = Stroke(width = 1.2f),
        )
    }
    for (i in 0..8) {
        val x = ((i * 131f + elapsed * (14f + i)) % (size.width + 160f)) - 80f
        val y = size.height * (0.18f + i * 0.075f)
        drawOval(
            color = Color(0xFFB8F6FF).copy(alpha = 0.055f),
            topLeft = Offset(x, y),
            size = Size(210f, 18f),
        )
    }
}

private fun DrawScope.drawRuinsEnvironment(elapsed: Float, wind: Float) {
    val symbol = Color(0xFFD6E4EA)
    for (i in 0..37) {
        val speed = 90f
        val y = (i * 109f + elapsed * 170f) % size.height
        val x = ((i * 71f + elapsed * speed + wind * 30f) % (size.width + 80f)) - 40f
        drawLine(
            color = symbol.copy(alpha = 0.30f),
            start = Offset(x, y),
            end = Offset(x - 14f, y + 48f),
            strokeWidth = 1.7f,
        )
    }
    for (i in 0..6) {
        // Each ring grows from 8 to 100 and then restarts. Its alpha falls from about 0.167 at
        // radius 8 to about 0.016 at radius 100, so it never fully vanishes before the restart.
        val ring = (elapsed * 28f + i * 43f) % 92f + 8f
        drawCircle(
            color = Color(0xFFCCE7EE).copy(alpha = (1f - ring / 110f) * 0.18f),
            radius = ring,
            center = Offset(size.width * (0.12f + i * 0.13f), size.height * (0.66f + (i % 3) * 0.11f)),
            style = Stroke(width = 1.5f),
        )
    }
    // The two sines sum to at most 2, so subtracting 1.72 leaves a positive value only near their
    // rare joint peaks. The flash can reach 0.28 but its alpha is capped at 0.14.
    val flicker = (sin(elapsed * 0.37f) + sin(elapsed * 1.91f + 1.2f) - 1.72f).coerceAtLeast(0f)
    if (flicker > 0f) {
        drawRect(Color.White.copy(alpha = flicker.coerceAtMost(0.14f)))
    }
}

private fun DrawScope.drawWindVegetation(
    elapsed: Float,
    wind: Float,
    color: Color,
    startRatio: Float,
    count: Int,
) {
    repeat(count) { index ->
        val x = (index + 0.35f) * size.width / count
        val baseY = size.height * startRatio + (index % 5) * size.height * 0.045f
        // Blade lengths range from 24 to 69.
        val blade = 24f + (index * 17 % 46)
        // Longer blades bend further in the wind, with an idle sway of ±5 px on top.
        val bend = (wind * (18f + blade * 0.32f) + sin(elapsed * (1.15f + (index % 4) * 0.09f) + index * 0.83f) * 5f)
        val path = Path().apply {
            moveTo(x, baseY)
            cubicTo(x + bend * 0.18f, baseY - blade * 0.42f, x + bend * 0.76f, baseY - blade * 0.72f, x + bend, baseY - blade)
        }
        drawPath(
            path = path,
            color = color.copy(alpha = 0.34f + (index % 4) * 0.06f),
            style = Stroke(width = 1.4f + (index % 3) * 0.45f),
        )
    }
}
