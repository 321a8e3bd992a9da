package com.zennevik.mibis.presentation.game

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import kotlin.math.sin
import kotlinx.coroutines.CancellationException

import com.zennevik.mibis.game.GameEngine

// Conteúdo do BoxWithConstraints do ecrã de jogo: prepara o motor com o tamanho da caixa e desenha
// o fundo, as telas, o aviso de evolução, a camada de toque, o HUD e o diálogo de fim de jogo.
@Composable
private fun GameScreenContent(
    engine: GameEngine,
    mibiSprites: Map<Int, ImageBitmap>,
    muted: MutableState<Boolean>,
    frame: MutableIntState,
    showFinishDialog: MutableState<Boolean>,
    context: Context,
    onExit: () -> Unit,
    playerName: MutableState<String>,
    highScores: MutableState<List<ScoreEntry>>,
    boxScope: BoxWithConstraintsScope
) {
    val density = LocalDensity.current
    val widthPx = with(density) { boxScope.maxWidth.toPx() }
    val heightPx = with(density) { boxScope.maxHeight.toPx() }
    // Topo da zona jogável, em píxeis.
    val topPaddingPx = with(density) { 78.dp.toPx() }
    // Runs on every recomposition, which the read of frame at the end triggers each tick.
    engine.initialize(widthPx, heightPx, topPaddingPx)
    PhaseAudio(
        phase = engine.phase,
        combo = engine.combo,
        phaseProgress = engine.phaseProgress,
        successfulTouches = engine.playerProfile.successfulTouches,
        isGameOver = engine.gameOver,
        isMuted = muted.value
    )
    MibiTouchAudio(engine.hitSoundSequence, muted.value)
    GameOverAudio(engine.gameOver, muted.value)

    val background = painterResource(id = phaseBackground(engine.phase))
    Image(
        painter = background,
        contentDescription = null,
        modifier = Modifier.fillMaxSize().graphicsLayer {
            val breath = sin((frame.intValue * 0.0017f) + engine.phase).toFloat() * 5f
            // The 4.5% enlargement leaves margin (9px per side on a 400px box) for the ±5px and
            // ±3px drift.
            scaleX = 1.045f
            scaleY = 1.045f
            translationX = breath
            translationY = sin((frame.intValue * 0.0011f) + (engine.phase * 0.7f)).toFloat() * 3f
        },
        contentScale = ContentScale.Crop
    )
    if (engine.phase > 10) {
        val hybridBackground = painterResource(id = hybridPhaseBackground(engine.phase))
        Image(
            painter = hybridBackground,
            contentDescription = null,
            modifier = Modifier.fillMaxSize().graphicsLayer {
                scaleX = 1.06f
                scaleY = 1.06f
                translationX = sin((frame.intValue * 0.0013f) + (engine.phase * 0.4f)).toFloat() * 7f
            },
            contentScale = ContentScale.Crop,
            alpha = 0.24f
        )
    }

    // Loop principal: físicas em passos fixos de 8ms e desenho a cada frame (withFrameMillis).
    LaunchedEffect(engine, widthPx, heightPx) {
        // The first frame time is only a baseline, so the first elapsed is measured between two
        // real frames.
        var lastFrameTime = withFrameMillis { it }
        var physicsAccumulator = 0L
        phaseStepLoop@ while (true) {
            val now = withFrameMillis { it }
            // Clamping to 100ms caps catch-up after a stall or return from background at 12
            // physics steps of 8ms, and guards against a negative delta.
            val elapsed = (now - lastFrameTime).coerceIn(0L, 100L)
            lastFrameTime = now
            physicsAccumulator += elapsed
            while (physicsAccumulator >= 8L) {
                try {
                    engine.step(8f, widthPx, heightPx, topPaddingPx)
                    // The 8ms is only consumed after step succeeds; any remainder below 8ms
                    // carries into the next frame.
                    physicsAccumulator -= 8L
                    if (engine.gameOver) {
                        showFinishDialog.value = true
                        // Leaves the loop for good: frame stops advancing, so the screen freezes
                        // behind the finish dialog.
                        break@phaseStepLoop
                    }
                } catch (e: CancellationException) {
                    // Rethrown so the effect can still be cancelled when engine or size changes;
                    // the Throwable catch below would otherwise swallow it.
                    throw e
                } catch (e: Throwable) {
                    // Any other error also ends the loop permanently instead of retrying a failing
                    // step every frame.
                    physicsAccumulator = 0L
                    e.printStackTrace()
                    break@phaseStepLoop
                }
            }
            frame.intValue++
        }
    }

    Canvas(Modifier.fillMaxSize()) {
        drawEnvironmentAnimation(engine.phase, frame.intValue)
        if (engine.phase > 10) {
            // Picks a second environment in 1..10 for phases above 10, e.g. phase 12 gives (36 +
            // 1) % 10 + 1 = 8.
            val elementalPhase = ((engine.phase * 3) + (engine.phase / 10)) % 10 + 1
            // The 137 offset keeps the second animation out of step with the first.
            drawEnvironmentAnimation(elementalPhase, frame.intValue + 137)
        }
    }
    Canvas(Modifier.fillMaxSize()) {
        // Lê o valor frame para que o Compose redesenhe a cada tick.
        frame.intValue
        drawMibis(engine, frame, mibiSprites, this)
    }
    if (engine.evolutionNoticeFrames > 0) {
        // Fades with the remaining frames: 120 of 240 gives 0.5, so a surface alpha of 0.44.
        val noticeProgress = (engine.evolutionNoticeFrames / 240f).coerceIn(0f, 1f)
        val newStage = (engine.phase - 1).coerceAtLeast(1)
        // Null when no mibi is alive.
        val showcaseMibi = engine.mibis
            .filter { it.alive }
            .maxByOrNull { it.evolutionStage }
        Surface(
            modifier = with(boxScope) { Modifier.align(Alignment.Center) },
            shape = RoundedCornerShape(24.dp),
            color = Color(0xFF101523).copy(alpha = noticeProgress * 0.88f),
            shadowElevation = 12.dp
        ) {
            evolutionShowcase(newStage, showcaseMibi, mibiSprites, frame)
        }
    }
    // Touch layer and HUD are removed while the dialog shows, so taps cannot reach the game.
    if (!showFinishDialog.value) {
        // Rebuilt only when the engine or box size changes.
        val touchHandler = remember(engine, widthPx, heightPx) {
            gameScreenPointer(engine, widthPx, heightPx, frame)
        }
        // Camada transparente por cima de todo o desenho que recebe os toques.
        Box(Modifier.fillMaxSize().pointerInput(widthPx, heightPx, touchHandler))
    }
    if (!showFinishDialog.value) {
        GameHud(
            engine = engine,
            muted = muted.value,
            onToggleSound = { toggleMuted(muted) },
            onFinish = { dismissFinish(showFinishDialog) }
        )
    }

    // Diálogo de fim de jogo, mostrado enquanto showFinishDialog estiver activo.
    if (showFinishDialog.value) {
        AlertDialog(
            onDismissRequest = { finishDialogRequest(engine, showFinishDialog) },
            confirmButton = {
                finishDialogConfirm(context, engine, onExit, playerName, highScores)
            },
            dismissButton = { finishDialogDismiss(engine, showFinishDialog) },
            title = { finishDialogTitle(engine) },
            text = { finishDialogBody(engine, playerName, highScores) },
            containerColor = Color(0xFF09051A),
            titleContentColor = Color(0xFFFF4FD8),
            textContentColor = Color.White
        )
    }
    // Lê frame para recompor este conteúdo a cada tick.
    frame.intValue
}
