package com.zennevik.mibis.presentation.game

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennevik.mibis.game.GameEngine
import com.zennevik.mibis.mibi.Mibi
import com.zennevik.mibis.mibi.MibiExpression

private fun DrawScope.drawGameWorld(
    engine: GameEngine,
    frame: MutableIntState,
    mibiSprites: Map<com.zennevik.mibis.mibi.MibiType, ImageBitmap>
) {
    // The frame is read once, so every mibi in this draw uses the same frame.
    val currentFrame = frame.intValue
    // Dead mibis are not drawn. getValue throws if a type has no sprite, so every type in play
    // needs an entry.
    engine.mibis.filter { it.alive }.forEach { mibi ->
        drawMibi(mibi, currentFrame, mibiSprites.getValue(mibi.type))
    }
    // Particles are drawn after the mibis, so they appear on top.
    engine.particles.forEach { drawParticle(it) }
}

// Cabeçalho com a descrição do nível atual e uma prévia do visual da evolução.
@Composable
private fun evolutionHeader(
    evolutionNumber: Int,
    showcase: Mibi?,
    mibiSprites: Map<com.zennevik.mibis.mibi.MibiType, ImageBitmap>,
    frame: MutableIntState
) {
    Column(
        modifier = Modifier.padding(horizontal = 28.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("EVOLUÇÃO $evolutionNumber", color = Color(0xFF83EEFF), fontSize = 22.sp, fontWeight = FontWeight.Black)
        // Without a showcase, only the title and description are shown.
        if (showcase != null) {
            Canvas(modifier = Modifier.width(170.dp).height(150.dp)) {
                drawEvolutionPreview(evolutionNumber, showcase, mibiSprites, frame)
            }
        }
        Text(
            evolutionDescription(evolutionNumber),
            color = Color.White.copy(alpha = 0.82f),
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

private fun DrawScope.drawEvolutionPreview(
    evolutionNumber: Int,
    showcase: Mibi,
    mibiSprites: Map<com.zennevik.mibis.mibi.MibiType, ImageBitmap>,
    frame: MutableIntState
) {
    val center = this.center
    // Draws a copy so the showcase Mibi is left unchanged. The copy is centred, enlarged to radius
    // 118 and shown happy with its special visuals.
    val previewMibi = showcase.copy(
        position = center,
        velocity = Offset(4f, 0f),
        radius = 118f,
        expression = MibiExpression.HAPPY,
        specialVisualLevel = evolutionNumber.coerceAtMost(4),
        specialVisualProgress = if (evolutionNumber >= 1) 1f else 0f,
        special = true,
        fusionPulse = (frame.intValue * 0.16f)
    )
    drawMibi(previewMibi, frame.intValue, mibiSprites.getValue(previewMibi.type))
}

private fun toggleMuted(muted: MutableState<Boolean>) {
    muted.value = !muted.value
}

private fun showFinishDialogOn(showFinishDialog: MutableState<Boolean>) {
    showFinishDialog.value = true
}

// Durante o game over o diálogo não pode ser dispensado.
private fun dismissFinishDialogUnlessOver(engine: GameEngine, showFinishDialog: MutableState<Boolean>) {
    if (engine.gameOver) return
    showFinishDialog.value = false
}

@Composable
private fun finishDialogTitle(engine: GameEngine) {
    Text(
        if (engine.gameOver) "GAME OVER" else "ENCERRAR PARTIDA",
        fontWeight = FontWeight.Black
    )
}
