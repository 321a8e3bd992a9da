package com.zennevik.mibis.presentation.game

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.sin

private fun DrawScope.drawEnvironmentAnimation(phase: Int, frame: Int) {
    // Time is measured in units of 60 frames, so frame 90 gives 1.5.
    val time = frame / 60f
    // The amplitudes sum to 1, so wind stays within -1..1. The three periods do not line up, so
    // the gusts rarely repeat visibly.
    val wind = sin(time * 0.37f) * 0.55f + sin(time * 0.91f + 1.7f) * 0.28f + sin(time * 0.13f + 4.1f) * 0.17f

    // Kotlin's % keeps the sign of the dividend, so phase 1 and 11 both map to 0 and the cases
    // repeat every ten phases. Phase 0 or any negative phase gives a negative remainder and falls
    // through to the ruins branch.
    when ((phase - 1) % 10) {
        0 -> {
            drawWindVegetation(time, wind, Color(0xFF557A32), 0.78f, 38)

            repeat(3) { index ->
                val startX = ((time * (16f + index * 4f)) + index * size.width * 0.37f) % (size.width + 240f) - 120f
                val y = size.height * (0.15f + index * 0.11f)
                val cloudColor = Color.White.copy(alpha = 0.48f)

                drawCircle(cloudColor, 40f, Offset(startX, y))
                drawCircle(cloudColor, 52f, Offset(startX + 42f, y - 8f))
                drawCircle(cloudColor, 34f, Offset(startX + 83f, y + 5f))
            }

            repeat(5) { index ->
                val speed = 32f + index * 3f
                val x = ((size.width * 0.12f) + index * 137f + time * speed) % size.width
                val y = size.height * (0.28f + (index % 3) * 0.09f) + sin(time * 2f + index) * 22f
                drawAnimatedBird(Offset(x, y), 0.65f + (index % 3) * 0.22f, time * (6.5f + index * 0.35f) + index * 1.4f)
            }

            repeat(14) { index ->
                val x = (index * 79f + time * (18f + index % 4)) % size.width
                val y = size.height * 0.52f + sin(time * 2.8f + index * 1.7f) * size.height * 0.18f
                val color = if (index % 2 == 0) Color(0xFFFFE26F) else Color(0xFF7BE6FF)
                drawCircle(color, 2.5f, Offset(x, y))
            }
        }

        1 -> {
            drawWindVegetation(time, wind * 0.58f, Color(0xFF183E30), 0.76f, 28)

            repeat(24) { index ->
                val drift = sin(time * 0.7f + index) * 45f
                // Adding size.width keeps the dividend non-negative while drift is at least -45,
                // so x stays within 0 until width on any canvas at least 45 wide.
                val x = ((index * 83f + drift + size.width) % size.width)
                val y = size.height * (0.18f + (index % 9) * 0.085f) + sin(time * 1.9f + index * 0.8f) * 28f
                // The raw value spans -0.10..0.80. The 0.10 floor keeps every firefly faintly
                // visible.
                val pulse = (0.35f + sin(time * 3f + index) * 0.45f).coerceIn(0.10f, 0.80f)
                drawCircle(Color(0xFFFFD85A).copy(alpha = pulse), 3.5f, Offset(x, y))
                drawCircle(Color(0xFFFFECA5).copy(alpha = pulse * 0.25f), 10f, Offset(x, y))
            }

            repeat(3) { index ->
                val x = ((time * 11f + index * size.width * 0.46f) % (size.width + 300f)) - 150f
                drawOval(
                    color = Color(0xFFD8B5E8).copy(alpha = 0.10f),
                    topLeft = Offset(x, size.height * (0.42f + index * 0.17f)),
                    size = Size(320f, 75f)
                )
            }
        }

        2 -> {
            repeat(4) { index ->
                val x = ((time * (35f + index * 6f) + index * 210f) % (size.width + 280f)) - 140f
                val y = size.height * (0.10f + index * 0.13f)
                drawOval(
                    color = Color.White.copy(alpha = 0.56f),
                    topLeft = Offset(x, y),
                    size = Size(190f, 58f)
                )
            }

            drawLivingWaterfall(
                x = size.width * 0.13f,
                startY = size.height * 0.22f,
                endY = size.height * 0.61f,
                width = 31f,
                time = time,
                seed = 0
            )
            drawLivingWaterfall(
                x = size.width * 0.52f,
                startY = size.height * 0.34f,
                endY = size.height * 0.62f,
                width = 34f,
                time = time,
                seed = 1
            )
            drawLivingWaterfall(
                x = size.width * 0.86f,
                startY = size.height * 0.25f,
                endY = size.height * 0.60f,
                width = 36f,
                time = time,
                seed = 2
            )
            drawRiverCurrent(time)

            repeat(6) { index ->
                val x = (time * 90f + index * 170f) % size.height
                drawLine(
                    color = Color.White.copy(alpha = 0.28f),
                    start = Offset(0f, x),
                    end = Offset(size.width * 0.28f, x - 18f),
                    strokeWidth = 3f
                )
            }

            repeat(3) { index ->
                val startX = ((time * (58f + index * 7f) + index * 245f) % (size.width + 120f)) - 60f
                val y = size.height * (0.22f + index * 0.12f) + sin(time * 1.8f + index) * 18f
                drawAnimatedBird(Offset(startX, y), 0.72f + index * 0.16f, time * (7.5f + index) + index)
            }
        }

        3 -> {
            repeat(7) { index ->
                val speed = 9f + index * 2.2f
                // The wrap margin of 180 on each side matches half of the 360-wide oval.
                val x = ((time * speed + index * size.width * 0.23f) % (size.width + 360f)) - 180f
                val y = size.height * (0.18f + (index % 4) * 0.17f) + sin(time * 0.35f + index) * 18f
                drawOval(
                    color = Color.White.copy(alpha = 0.07f + (index % 3) * 0.025f),
                    topLeft = Offset(x, y),
                    size = Size(360f, 68f)
                )
            }

            repeat(5) { index ->
                val x = ((time * (41f + index * 5f) + index * 190f) % (size.width + 100f)) - 50f
                val y = size.height * (0.22f + index * 0.075f) + sin(time * 0.8f + index) * 16f
                drawAnimatedBird(Offset(x, y), 0.55f + index * 0.10f, time * (5.8f + index * 0.3f) + index)
            }

            // Vegetation is drawn last so it overlaps the mist and birds.
            drawWindVegetation(time, wind * 1.35f, Color(0xFF556348), 0.84f, 18)
        }

        4 -> {
            repeat(35) { index ->
                val x = (index * 97f + time * (4f + index % 3)) % size.width
                val y = (index * 151f) % size.height
                // The raw value spans -0.40..0.90, so stars sit at the 0.08 floor for part of each
                // cycle.
                val flicker = (0.25f + sin(time * 2f + index) * 0.65f).coerceIn(0.08f, 0.90f)
                drawCircle(Color.White.copy(alpha = flicker), 1.5f + index % 3, Offset(x, y))
            }

            repeat(3) { index ->
                val y = ((time * (160f + index * 30f) + index * 470f) % (size.height + 500f))
                val x = size.width * (0.85f - index * 0.27f)
                drawLine(
                    Color(0xFF8CEEFF).copy(alpha = 0.55f),
                    start = Offset(x, y - 250f),
                    end = Offset(x, y - 250f) + Offset(-95f, 150f),
                    strokeWidth = 4f
                )
            }

            repeat(22) { index ->
                val x = (index * 91f + time * (48f + index % 5) + sin(time + index) * 24f) % size.width
                val y = (index * 163f + time * (9f + index % 3)) % size.height
                drawLine(
                    color = Color(0xFFC6A8FF).copy(alpha = 0.16f),
                    start = Offset(x, y),
                    end = Offset(x + 18f + wind * 12f, y + 4f),
                    strokeWidth = 1.5f
                )
            }

            // The two sines sum to at most 2, so after subtracting 1.62 this is positive only when
            // both peak together. That gives short, irregular flashes of at most 0.38, and the
            // alpha is further capped at 0.18.
            val lightning = (sin(time * 0.41f) + sin(time * 1.73f + 2.4f) - 1.62f).coerceAtLeast(0f)
            if (lightning > 0f) {
                // Without a size, drawRect fills the whole draw area, tinting the entire scene.
                drawRect(Color(0xFFD8D2FF).copy(alpha = lightning.coerceAtMost(0.18f)))
            }
        }

        5 -> drawDesertEnvironment(time, wind)
        6 -> drawGlacierEnvironment(time, wind)
        7 -> drawVolcanicEnvironment(time, wind)
        8 -> drawOceanEnvironment(time)
        else -> drawRuinsEnvironment(time, wind)
    }
}
