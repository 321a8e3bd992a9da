package com.zennevik.mibis.presentation.game

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennevik.mibis.R
import com.zennevik.mibis.mibi.Mibi
import com.zennevik.mibis.mibi.MibiExpression
import com.zennevik.mibis.mibi.MibiType
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

// Per-type source rectangles (left, top, right, bottom) of each flight frame inside its 512px sprite cell.
private lateinit var flightFrameBounds: Map<MibiType, Array<IntArray>>

@Composable
private fun HudCard(label: String, value: String) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.padding(horizontal = 13.dp, vertical = 9.dp)
    ) {
        Text(label, color = Color.White.copy(alpha = .62f), fontSize = 9.sp, fontWeight = FontWeight.Bold)
        Text(value, color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Black)
    }
}

/**
 * Folds any level into 1..10, so level 11 repeats level 1. Levels of zero or below give zero or
 * less and land on the last entry.
 */
private fun evolutionDescription(level: Int): String = when (((level - 1) % 10) + 1) {
    1 -> "ESCUDO ADAPTATIVO // absorve o primeiro impacto"
    2 -> "PROTEÇÃO COLETIVA // protege Mibis próximos"
    3 -> "TELETRANSPORTE // escapa do ponto de impacto"
    4 -> "CAUDA SENSORIAL // detecta mudanças de direção"
    5 -> "ANTENAS PREDITIVAS // antecipa o movimento do toque"
    6 -> "ARMADURA ORGÂNICA // maior resistência"
    7 -> "REFLEXOS COLETIVOS // o grupo reage em conjunto"
    8 -> "VOO CONTROLADO // manobras laterais aprimoradas"
    9 -> "CAMPO REGENERATIVO // recupera defesas"
    else -> "INSTINTO SUPREMO // combina adaptações anteriores"
}

private fun phasePalette(phase: Int): Pair<Color, Color> = when (((phase - 1) % 5) + 1) {
    1 -> Color(0xFFF6E9D5) to Color(0xFFD9EAC4)
    2 -> Color(0xFF342B55) to Color(0xFFB26F88)
    3 -> Color(0xFF73C8EC) to Color(0xFFE4F7FF)
    4 -> Color(0xFF132A45) to Color(0xFF6D5C99)
    else -> Color(0xFF160F27) to Color(0xFF421C4C)
}

@DrawableRes
private fun phaseBackground(phase: Int): Int = when (((phase - 1) % 10) + 1) {
    1 -> R.drawable.bg_web_phase_01
    2 -> R.drawable.bg_web_phase_02
    3 -> R.drawable.bg_web_phase_03
    4 -> R.drawable.bg_web_phase_04
    5 -> R.drawable.bg_web_phase_05
    6 -> R.drawable.bg_web_phase_06
    7 -> R.drawable.bg_web_phase_07
    8 -> R.drawable.bg_web_phase_08
    9 -> R.drawable.bg_web_phase_09
    else -> R.drawable.bg_web_phase_10
}

// Scrambles the phase number so consecutive phases get different backgrounds.
@DrawableRes
private fun hybridPhaseBackground(phase: Int): Int {
    // Always yields 1..10 for a non-negative phase. Phase 1 gives 4, phase 2 gives 7, and phase 10
    // gives (30 + 1) % 10 + 1 = 2.
    return phaseBackground((phase * 3 + phase / 10) % 10 + 1)
}

private fun DrawScope.drawMibi(mibi: Mibi, frame: Int, sprite: ImageBitmap) {
    drawFlightMibi(mibi, frame, sprite)
}

private fun DrawScope.drawFlightMibi(mibi: Mibi, frame: Int, sheet: ImageBitmap) {
    val speed = sqrt(mibi.velocity.x * mibi.velocity.x + mibi.velocity.y * mibi.velocity.y)
    val selected = when {
        // Order sets priority: blinking beats scared, scared beats attention, and only then does
        // speed pick the frame.
        mibi.blinkPhase < 9f -> 5
        mibi.expression == MibiExpression.SCARED -> 4
        mibi.attentionTime > 0f -> 0
        // The id offset keeps Mibis from flapping in sync. Each entry of 2, 3, 2, 1 holds for 5
        // frames.
        speed > 2.2f -> listOf(2, 3, 2, 1)[(frame / 5 + (mibi.id % 4).toInt()) % 4]
        else -> (frame / 11 + (mibi.id % 2).toInt()) % 2
    }
    // flightFrameBounds must be assigned before the first draw and hold six frames per type, since
    // selected ranges from 0 to 5.
    val bounds = flightFrameBounds.getValue(mibi.type)[selected]
    val sourceWidth = bounds[2] - bounds[0]
    val sourceHeight = bounds[3] - bounds[1]
    val scale = (if (mibi.type == MibiType.TIKI) 1.82f else 1.7f) * mibi.size
    // Height is fixed at scale and width keeps the source aspect. A 300x400 source with size 40 on
    // a non-TIKI Mibi draws 51 by 68.
    val width = scale * sourceWidth / sourceHeight
    val height = scale
    val bob = sin(frame * 0.075f + mibi.wanderPhase) * mibi.size * 0.045f
    val center = mibi.position + Offset(0f, bob)
    // Mirror the sprite when the Mibi flies to the left.
    val horizontal = if (mibi.velocity.x < -0.08f) -1f else 1f
    withTransform({ scale(horizontal, 1f, center) }) {
        // Frames are laid out in a grid of 512px cells, three per row.
        val sourceX = (selected % 3) * 512 + bounds[0]
        // Frame 5 sits in column 2, row 1, so it starts at 1024, 512 plus its bounds.
        val sourceY = (selected / 3) * 512 + bounds[1]
        drawImage(
            image = sheet,
            srcOffset = IntOffset(sourceX, sourceY),
            srcSize = IntSize(sourceWidth, sourceHeight),
            dstOffset = IntOffset((center.x - width / 2f).toInt(), (center.y - height / 2f).toInt()),
            dstSize = IntSize(width.toInt().coerceAtLeast(1), height.toInt().coerceAtLeast(1)),
            filterQuality = FilterQuality.High
        )
    }
    if (mibi.evolutionStage >= 3) {
        val orbit = mibi.size * 0.9f
        repeat(3) { index ->
            val angle = mibi.wingPhase * 0.42f + index * 2.094f
            drawCircle(
                color = Color(0xFFFFE28A),
                radius = 3.8f,
                center = center + Offset(cos(angle), sin(angle)) * orbit
            )
        }
    }
    // The shield ring replaces the protection ring. Both are drawn outside the mirror transform,
    // so they are never flipped.
    if (mibi.shieldEnergy > 0f) {
        val radius = mibi.size * .88f * (1f + sin(mibi.wingPhase * .55f) * .035f)
        drawCircle(Color(0xFF5EDCFF).copy(alpha = .16f), radius, center)
        drawCircle(Color(0xFFBDF4FF).copy(alpha = .88f), radius, center, style = Stroke(3.2f))
        drawCircle(
            Color.White.copy(alpha = .68f),
            radius * .72f,
            center - Offset(radius * .12f, radius * .12f),
            style = Stroke(1.4f)
        )
    } else if (mibi.protectedById != null) {
        val radius = mibi.size * .84f * (1f + sin(mibi.wingPhase * .5f) * .025f)
        drawCircle(Color(0xFF8BEFFF).copy(alpha = .11f), radius, center)
        drawCircle(Color(0xFFBDF4FF).copy(alpha = .70f), radius, center, style = Stroke(2.4f))
    }
}
