package com.zennevik.mibis.presentation.game

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.sin

// Ripples that drift down the river and widen while they fade out.
private fun DrawScope.drawRiverCurrent(
    time: Float
) {
    // Each of the 11 ripples is offset by index / 11, so they stay evenly spaced along the river.
    // The % 1f wraps a ripple back to the top after it reaches the bottom. A negative time gives a
    // negative remainder, which would place ripples above the band.
    repeat(11) { index ->
        val progress = (time * (0.055f + index * 0.002f) + index / 11f) % 1f
        val y = size.height * (0.62f + progress * 0.35f)
        // For example, on a 1000-wide canvas a ripple widens from 34 to 344.
        val width = 34f + progress * size.width * 0.31f
        val x = size.width * 0.52f +
                sin(time * 0.7f + index) * 18f

        drawOval(
            color = Color(0xFFCBF7FF).copy(alpha = 0.22f * (1f - progress)),
            topLeft = Offset(x - width / 2f, y),
            size = Size(width, 3f + progress * 2f)
        )
    }
}

private fun DrawScope.drawAnimatedBird(
    center: Offset,
    scale: Float,
    wingPhase: Float
) {
    // flap runs from -1 to 1. The control points move by wingLift, while the wing tip moves only a
    // quarter as far and in the opposite direction.
    val flap = sin(wingPhase)
    val wingLift = flap * 11f * scale

    val bodyColor = Color(0xFF26343A).copy(alpha = 0.84f)
    val wingColor = Color(0xFF354A51).copy(alpha = 0.78f)

    val bodyWidth = 20f * scale
    val bodyHeight = 7f * scale

    val leftWing = Path().apply {
        moveTo(center.x - scale * 2f, center.y)
        cubicTo(
            center.x - scale * 10f,
            center.y - scale * 4f - wingLift,
            center.x - scale * 22f,
            center.y - scale * 8f - wingLift,
            center.x - scale * 28f,
            center.y - scale * 2f + wingLift * 0.25f
        )
        // This curve ends at the moveTo point, so close() adds no extra edge.
        cubicTo(
            center.x - scale * 17f,
            center.y + scale * 3f,
            center.x - scale * 7f,
            center.y + scale * 4f,
            center.x - scale * 2f,
            center.y
        )
        close()
    }

    // Mirror of leftWing in x, so the two wings must be changed together.
    val rightWing = Path().apply {
        moveTo(center.x + scale * 2f, center.y)
        cubicTo(
            center.x + scale * 10f,
            center.y - scale * 4f - wingLift,
            center.x + scale * 22f,
            center.y - scale * 8f - wingLift,
            center.x + scale * 28f,
            center.y - scale * 2f + wingLift * 0.25f
        )
        cubicTo(
            center.x + scale * 17f,
            center.y + scale * 3f,
            center.x + scale * 7f,
            center.y + scale * 4f,
            center.x + scale * 2f,
            center.y
        )
        close()
    }

    // The wings are drawn before the body so that the body covers the wing roots.
    drawPath(path = leftWing, color = wingColor)
    drawPath(path = rightWing, color = wingColor)

    drawOval(
        color = bodyColor,
        topLeft = Offset(
            x = center.x - bodyWidth / 2f,
            y = center.y - bodyHeight / 2f
        ),
        size = Size(bodyWidth, bodyHeight)
    )

    drawCircle(
        color = bodyColor,
        radius = 4.2f * scale,
        center = Offset(
            x = center.x + bodyWidth * 0.45f,
            y = center.y - scale * 1.5f
        )
    )

    // Beak
    drawLine(
        color = Color(0xFFE2B35C),
        start = Offset(
            x = center.x + bodyWidth * 0.67f,
            y = center.y - scale * 1.5f
        ),
        end = Offset(
            x = center.x + bodyWidth * 0.92f,
            y = center.y
        ),
        strokeWidth = 2f * scale
    )

    // Tail feathers
    drawLine(
        color = bodyColor,
        start = Offset(center.x - bodyWidth * 0.48f, center.y),
        end = Offset(
            center.x - bodyWidth * 0.77f,
            center.y - scale * 5f
        ),
        strokeWidth = 3f * scale
    )

    drawLine(
        color = bodyColor,
        start = Offset(center.x - bodyWidth * 0.48f, center.y),
        end = Offset(
            center.x - bodyWidth * 0.77f,
            center.y + scale * 5f
        ),
        strokeWidth = 3f * scale
    )
}

private fun DrawScope.drawLivingWaterfall(
    x: Float,
    startY: Float,
    endY: Float,
    width: Float,
    time: Float,
    seed: Int
) {
    val swing = sin(time * 0.75f + seed) * width * 0.12f

    val shape = Path().apply {
        moveTo(x, startY)
        cubicTo(
            x + swing,
            startY + (endY - startY) * 0.28f,
            x - swing * 0.7f,
            startY + (endY - startY) * 0.70f,
            x + swing * 0.35f,
            endY
        )
    }

    // The strokes go from widest and dimmest to narrowest and brightest, so each lighter core
    // paints over the wider band.
    drawPath(
        path = shape,
        color = Color(0xFF4CBFDF).copy(alpha = 0.32f),
        style = Stroke(width = width, cap = StrokeCap.Round)
    )

    drawPath(
        path = shape,
        color = Color(0xFFA8EEFF).copy(alpha = 0.50f),
        style = Stroke(width = width * 0.54f, cap = StrokeCap.Round)
    )

    drawPath(
        path = shape,
        color = Color.White.copy(alpha = 0.48f),
        style = Stroke(width = width * 0.16f, cap = StrokeCap.Round)
    )

    // Falling streaks that accelerate towards the bottom
    repeat(13) { index ->
        val progress = (time * (0.42f + seed * 0.025f) + index / 13f + seed * 0.17f) % 1f

        // Squaring the progress makes the streaks accelerate as they fall. For example, at
        // progress 0.5 a streak is only a quarter of the way down.
        val eased = progress * progress
        val y = startY + (endY - startY) * eased

        val sideSwing = sin(progress * 9f + seed) * width * 0.20f
        val px = x + sideSwing + swing * eased
        val length = width * (0.38f + eased * 0.65f)

        drawLine(
            color = Color.White.copy(alpha = 0.22f + eased * 0.42f),
            start = Offset(px, y - length),
            end = Offset(px + swing * 0.05f, y),
            strokeWidth = width * 0.07f
        )
    }

    // Spray at the top edge
    repeat(7) { index ->
        val phase = time * 0.8f + index * 0.9f

        // index % 3 gives three radii: 0.10, 0.135 and 0.17 of width.
        drawCircle(
            color = Color.White.copy(alpha = 0.34f),
            radius = width * (0.10f + index % 3 * 0.035f),
            center = Offset(
                x = x + sin(phase) * width * 0.48f,
                y = startY + sin(phase * 1.7f) * width * 0.12f
            )
        )
    }

    // Mist drifting sideways at the foot of the fall
    repeat(9) { index ->
        val lift = ((time * (10f + seed) + index * 37f) % (width * 4f)) -
                (width * 2f)

        // lift sweeps from -2 * width up to just under 2 * width and then jumps back. A width of
        // zero makes the % return NaN, and the mist is then placed at NaN.
        drawCircle(
            color = Color(0xFFD9F8FF).copy(alpha = 0.10f),
            radius = width * (0.24f + index % 4 * 0.06f),
            center = Offset(
                x = x + lift,
                y = endY - width * 0.10f + sin(time + index) * width * 0.18f
            )
        )
    }
}
