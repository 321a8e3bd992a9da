package com.zennevik.mibis.presentation.game

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.zennevik.mibis.game.MibiParticle
import com.zennevik.mibis.mibi.Mibi
import com.zennevik.mibis.mibi.MibiType
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

// Draws legs, arms and, depending on type and evolution stage, antennae, wings and a tail.
private fun DrawScope.drawAnimatedBodyParts(
    mibi: Mibi,
    bodyColor: Color,
    gaitPhase: Float,
    stepAmount: Float,
    visibleBob: Float
) {
    val x = mibi.position.x
    val y = mibi.position.y + visibleBob
    val s = mibi.size
    // Zero horizontal velocity counts as facing right; -1 only when moving left.
    val direction = if (mibi.velocity.x < 0f) -1f else 1f
    val step = sin(gaitPhase) * stepAmount
    // Shifting by π makes this the negative of step, so the two sides always swing in opposite
    // phase.
    val offsetStep = sin(gaitPhase + Math.PI.toFloat()) * stepAmount
    val limbColor = bodyColor.copy(alpha = 0.96f)
    val jointColor = bodyColor.copy(alpha = 0.82f)

    // Left leg takes step and right leg offsetStep, while the arms below take them the other way
    // round, so each arm swings against the leg on its own side.
    for (item in listOf(-1f to step, 1f to offsetStep)) {
        val side = item.first
        val stride = item.second
        val hip = Offset(x + side * s * 0.22f, y + s * 0.31f)
        val knee = Offset(
            x = hip.x + stride * s * 0.10f,
            y = hip.y + s * (0.20f - abs(stride) * 0.035f)
        )
        // Only a positive stride lifts the foot; a negative stride leaves the lower-leg drop at
        // the full 0.16 of size.
        val foot = Offset(
            x = knee.x + stride * s * 0.13f + direction * s * 0.025f,
            y = knee.y + s * (0.16f - max(stride, 0f) * 0.08f)
        )

        drawLine(
            color = jointColor,
            start = hip,
            end = knee,
            strokeWidth = s * 0.115f,
            cap = StrokeCap.Round
        )
        drawLine(
            color = limbColor,
            start = knee,
            end = foot,
            strokeWidth = s * 0.105f,
            cap = StrokeCap.Round
        )
        // Width 0.18 with offset 0.09 centres the oval horizontally on the foot; the 0.035 offset
        // puts it slightly above the oval's vertical centre.
        drawOval(
            color = limbColor,
            topLeft = Offset(foot.x - s * 0.09f, foot.y - s * 0.035f),
            size = Size(s * 0.18f, s * 0.085f)
        )
    }

    for (item in listOf(-1f to offsetStep, 1f to step)) {
        val side = item.first
        val stride = item.second
        val shoulder = Offset(x + side * s * 0.38f, y - s * 0.10f)
        val elbow = Offset(
            x = shoulder.x + side * s * (0.15f + stride * 0.045f),
            y = shoulder.y + s * (0.18f + stride * 0.05f)
        )
        val hand = Offset(
            x = elbow.x + side * s * 0.09f,
            y = elbow.y + s * (0.14f - stride * 0.055f)
        )
        drawLine(
            color = jointColor,
            start = shoulder,
            end = elbow,
            strokeWidth = s * 0.095f,
            cap = StrokeCap.Round
        )
        drawLine(
            color = limbColor,
            start = elbow,
            end = hand,
            strokeWidth = s * 0.082f,
            cap = StrokeCap.Round
        )
        drawCircle(bodyColor, s * 0.062f, hand)
    }

    val shouldDrawLongParts =
        mibi.type == MibiType.LUMI || mibi.type == MibiType.TIKI || mibi.evolutionStage >= 2
    if (shouldDrawLongParts) {
        for (side in listOf(-1f, 1f)) {
            val base = Offset(x + side * s * 0.19f, y - s * 0.55f)
            // Pulls the tips back against the facing direction, growing with speed up to 0.10 of
            // size at full speedFactor.
            val flow = -direction * speedFactor(mibi) * s * 0.10f
            // Opposite phase offsets per side keep the two long parts from waving in step.
            val phaseOffset = side * 1.4f
            val wave = sin(gaitPhase * 0.53f + phaseOffset) * s * 0.08f
            val end = Offset(base.x + side * s * 0.13f + flow + wave, base.y - s * 0.34f + abs(wave) * 0.16f)
            val path = Path().apply {
                moveTo(base.x, base.y)
                cubicTo(
                    base.x + side * s * 0.05f, base.y - s * 0.14f,
                    end.x - side * s * 0.04f, end.y + s * 0.10f,
                    end.x, end.y
                )
            }
            drawPath(
                path = path,
                color = bodyColor.copy(alpha = 0.92f),
                style = Stroke(width = s * 0.045f, cap = StrokeCap.Round)
            )
            drawCircle(Color(0xFFFFE6A0).copy(alpha = 0.82f), s * 0.052f, end)
        }
    }

    if (mibi.hasWings) {
        // flap spans -1..1, so the tip height ranges from 0.18 - 0.24 to 0.18 + 0.24 of size above
        // the shoulder.
        val flap = sin(mibi.wingPhase * 1.35f)
        for (side in listOf(-1f, 1f)) {
            val shoulder = Offset(x + side * s * 0.32f, y - s * 0.18f)
            val tip = Offset(
                x = shoulder.x + side * s * (0.50f + flap * 0.07f),
                y = shoulder.y - s * (0.18f + flap * 0.24f)
            )
            val path = Path().apply {
                moveTo(shoulder.x, shoulder.y)
                cubicTo(
                    shoulder.x + side * s * 0.19f, shoulder.y - s * (0.17f + flap * 0.12f),
                    tip.x, tip.y - s * 0.10f,
                    tip.x, tip.y
                )
                cubicTo(
                    tip.x - side * s * 0.10f, tip.y + s * 0.18f,
                    shoulder.x + side * s * 0.08f, shoulder.y + s * 0.16f,
                    shoulder.x, shoulder.y
                )
                // Closes the outline back at the shoulder so the gradient fills one shape.
                close()
            }
            drawPath(
                path = path,
                brush = Brush.linearGradient(
                    colors = listOf(Color.White.copy(alpha = 0.76f), Color(0xFF75DFFF).copy(alpha = 0.34f)),
                    start = shoulder,
                    end = tip
                )
            )
            drawLine(
                color = Color.White.copy(alpha = 0.62f),
                start = shoulder,
                end = tip,
                strokeWidth = s * 0.018f
            )
        }
    }

    val shouldDrawTail = mibi.type == MibiType.TIKI || mibi.evolutionStage >= 3
    if (shouldDrawTail) {
        // The tail grows from the side opposite the facing direction.
        val side = -direction
        val root = Offset(x + side * s * 0.39f, y + s * 0.20f)
        var previous = root
        for (i in 0 until 5) {
            // progress runs 0.2, 0.4 … 1.0; e.g. the width shrinks from 0.0946 to 0.053 of size
            // and alpha from 0.884 to 0.74 toward the tip.
            val progress = (i + 1) / 5f
            val wave = sin(gaitPhase * 0.72f - i * 0.75f) * s * 0.13f * progress
            val tail = Offset(
                x = root.x + side * s * 0.56f * progress,
                y = root.y + s * 0.12f * progress + wave
            )
            drawLine(
                color = bodyColor.copy(alpha = 0.92f - progress * 0.18f),
                start = previous,
                end = tail,
                strokeWidth = s * (0.105f - progress * 0.052f),
                cap = StrokeCap.Round
            )
            // Each segment starts where the last ended; after the loop, previous is the tail tip.
            previous = tail
        }
        drawCircle(Color(0xFF80E7FF).copy(alpha = 0.86f), s * 0.055f, previous)
    }
}

// Speed relative to 9 units, clamped to 0..1.
private fun speedFactor(mibi: Mibi): Float =
    (sqrt(mibi.velocity.x * mibi.velocity.x + mibi.velocity.y * mibi.velocity.y) / 9f).coerceIn(0f, 1f)

private fun DrawScope.drawParticle(particle: MibiParticle) {
    // Clamping keeps life outside 0..1 from producing alpha out of range.
    val alpha = particle.life.coerceIn(0f, 1f)
    // The streak runs back from the position along 2.8 times the velocity; the floors keep sizes
    // from shrinking below a minimum while alpha keeps fading.
    drawLine(
        color = particle.color.copy(alpha = 0.38f * alpha),
        start = particle.position - particle.velocity * 2.8f,
        end = particle.position,
        strokeWidth = particle.size * alpha.coerceAtLeast(0.30f)
    )
    drawCircle(
        color = particle.color.copy(alpha = 0.20f * alpha),
        radius = particle.size * 2.4f * alpha.coerceAtLeast(0.25f),
        center = particle.position
    )
    drawCircle(
        color = Color.White.copy(alpha = 0.90f * alpha),
        radius = particle.size * 0.42f * alpha.coerceAtLeast(0.25f),
        center = particle.position
    )
}
