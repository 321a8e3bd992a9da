/*
 * Runs and draws the game screen. A remembered GameEngine is advanced by a frame loop in fixed 8
 * ms steps. Each pass of the loop bumps a shared frame counter, and that counter drives the
 * backdrop motion, the procedural scene for the phase, the Mibi sprites and the particles. The
 * frame counter, finish-dialog flag, mute flag, typed name and high-score list are created in
 * GameScreen and passed down as mutable holders, so the loop, HUD, touch layer and dialog all
 * share them. Once the game ends or the player finishes, a dialog replaces the HUD and touch
 * layer; it registers the score through HighScoreRepository and then calls onExit.
 */
package com.zennevik.mibis.presentation.game

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.CancellationException

import com.zennevik.mibis.R
import com.zennevik.mibis.game.GameEngine
import com.zennevik.mibis.game.HighScoreEntry
import com.zennevik.mibis.game.HighScoreRepository
import com.zennevik.mibis.game.MibiParticle
import com.zennevik.mibis.mibi.Mibi
import com.zennevik.mibis.mibi.MibiExpression
import com.zennevik.mibis.mibi.MibiType

/**
 * Entry composable. Everything created with remember here survives recomposition, so the engine
 * and the frame counter keep their state for as long as this screen stays in composition. The
 * BoxWithConstraints scope is handed down so the content can size the engine from its maxWidth and
 * maxHeight.
 */
@Composable
fun GameScreen(onExit: () -> Unit) {
    val context = LocalContext.current
    // The frame loop, touch handler and drawing all work on this single instance. The remember
    // call has no keys, so the engine is rebuilt only when the screen leaves composition.
    val engine = remember { GameEngine() }
    // Counts loop passes since the loop started. It is incremented once per display frame in
    // GameScreenContent and serves as the clock for every animation on screen.
    val frame = remember { mutableIntStateOf(0) }
    // Scores are read once when the screen enters composition; the holder passed below takes the
    // new list without reading again.
    val highScores = remember { mutableStateOf(HighScoreRepository.load(context)) }
    // Shared by the loop, the HUD's finish button, the back handler and the dialog. While it is
    // true, the HUD and the touch layer are not composed.
    val showFinishDialog = remember { mutableStateOf(false) }
    // Holds the name typed in the finish dialog. It is kept at this level so it survives the
    // dialog being closed and opened again.
    val playerName = remember { mutableStateOf("") }
    // Mute flag, read by the audio composables and flipped by the HUD sound button.
    val muted = remember { mutableStateOf(false) }

    // Open the finish dialog automatically when the game is over.
    LaunchedEffect(engine.gameOver) {
        // This effect only ever sets the flag to true, so closing the dialog is left to
        // GameScreenContent.
        if (engine.gameOver) showFinishDialog.value = true
    }
    // While the finish dialog is closed, the back press opens it instead of leaving the screen.
    BackHandler(enabled = !showFinishDialog.value) {
        showFinishDialog.value = true
    }

    // Gradient colours for the whole screen, taken from a five-phase cycle and recomputed on each
    // recomposition of GameScreen.
    val palette = phasePalette(engine.phase)
    // Sprite sheets keyed by type. drawGameWorld and drawEvolutionPreview look them up with
    // getValue, which throws for a type with no entry, so each type that can appear in
    // engine.mibis needs one here.
    val mibiSprites = mapOf(
        MibiType.PIPO to ImageBitmap.imageResource(R.drawable.mibi_pipo_flight),
        MibiType.LUMI to ImageBitmap.imageResource(R.drawable.mibi_lumi_flight),
        MibiType.BUMBO to ImageBitmap.imageResource(R.drawable.mibi_bumbo_flight),
        MibiType.TIKI to ImageBitmap.imageResource(R.drawable.mibi_tiki_flight),
        MibiType.MIMI to ImageBitmap.imageResource(R.drawable.mibi_mimi_flight)
    )

    // Fills the screen with a vertical gradient, running from palette.first at the top to
    // palette.second at the bottom.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(palette.first, palette.second)))
    ) {
        // Arguments are positional, so the order must match GameScreenContent's parameters.
        GameScreenContent(
            engine,
            mibiSprites,
            muted,
            frame,
            showFinishDialog,
            context,
            onExit,
            playerName,
            highScores,
            this
        )
    }
}

/**
 * Source rectangles for each type's six flight frames. drawFlightMibi reads each entry as left,
 * top, right and bottom inside a 512 px cell of the sprite sheet, and adds the cell origin itself,
 * so the values stay relative to their cell. The entry at index n belongs to frame n, which sits
 * at column n % 3 and row n / 3 of the sheet.
 */
private val flightFrameBounds: Map<MibiType, Array<IntArray>> = mapOf(
    MibiType.PIPO to arrayOf(
        intArrayOf(71, 71, 500, 451),
        intArrayOf(66, 46, 481, 465),
        intArrayOf(17, 127, 426, 425),
        intArrayOf(74, 33, 500, 412),
        intArrayOf(58, 27, 500, 412),
        intArrayOf(34, 43, 433, 424),
    ),
    MibiType.LUMI to arrayOf(
        intArrayOf(66, 52, 500, 471),
        intArrayOf(32, 55, 500, 489),
        intArrayOf(18, 92, 446, 427),
        intArrayOf(102, 25, 444, 396),
        intArrayOf(61, 31, 500, 412),
        intArrayOf(28, 18, 428, 438),
    ),
    MibiType.BUMBO to arrayOf(
        intArrayOf(30, 132, 500, 430),
        intArrayOf(22, 38, 500, 430),
        intArrayOf(18, 147, 478, 384),
        intArrayOf(10, 64, 500, 395),
        intArrayOf(22, 35, 500, 331),
        intArrayOf(24, 23, 478, 338),
    ),
    MibiType.TIKI to arrayOf(
        intArrayOf(68, 44, 486, 469),
        intArrayOf(55, 42, 429, 500),
        intArrayOf(29, 91, 435, 398),
        intArrayOf(96, 25, 462, 360),
        intArrayOf(46, 12, 474, 383),
        intArrayOf(42, 27, 423, 383),
    ),
    MibiType.MIMI to arrayOf(
        intArrayOf(37, 90, 500, 468),
        intArrayOf(24, 56, 497, 462),
        intArrayOf(17, 144, 446, 461),
        intArrayOf(58, 57, 488, 355),
        intArrayOf(32, 9, 479, 371),
        intArrayOf(19, 5, 449, 379),
    ),
)

/**
 * Draws living Mibis first and particles after them, so particles paint on top. Dead Mibis stay in
 * engine.mibis but are skipped here. The frame count is read once and passed to every drawMibi
 * call, so all sprites in one draw use the same animation tick.
 */
private fun DrawScope.drawGameWorld(
    engine: GameEngine,
    frame: MutableIntState,
    mibiSprites: Map<MibiType, ImageBitmap>
) {
    val currentFrame = frame.intValue
    engine.mibis.filter { it.alive }.forEach { mibi ->
        drawMibi(mibi, currentFrame, mibiSprites.getValue(mibi.type))
    }
    engine.particles.forEach { drawParticle(it) }
}

// Cabeçalho com a descrição do nível atual e uma prévia do visual da evolução.
@Composable
private fun evolutionHeader(
    evolutionNumber: Int,
    showcase: Mibi?,
    mibiSprites: Map<MibiType, ImageBitmap>,
    frame: MutableIntState
) {
    // Column holding the title, an optional preview and the description. With no showcase the
    // preview canvas is left out, and the column shrinks to the two texts.
    Column(
        modifier = Modifier.padding(horizontal = 28.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("EVOLUÇÃO $evolutionNumber", color = Color(0xFF83EEFF), fontSize = 22.sp, fontWeight = FontWeight.Black)
        if (showcase != null) {
            // Fixed 170 × 150 dp canvas. drawEvolutionPreview centres the Mibi in it through
            // DrawScope.center.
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

/**
 * Draws a modified copy of the showcase Mibi. Its stage is capped at 4, so evolutions 5 and above
 * show the same extras as 4, including the orbiting dots that appear from stage 3. A shield is
 * drawn from evolution 1 upwards. Because wingPhase follows the frame, the shield pulses and the
 * dots rotate. A velocity of 4 to the right keeps the sprite unmirrored and lies above the 2.2
 * threshold, so fast flight frames cycle unless blink or attention picks another frame.
 */
private fun DrawScope.drawEvolutionPreview(
    evolutionNumber: Int,
    showcase: Mibi,
    mibiSprites: Map<MibiType, ImageBitmap>,
    frame: MutableIntState
) {
    // Draws a copy so the showcase Mibi is left unchanged. The copy is centred, enlarged to size
    // 118 and shown happy with its special visuals.
    val previewMibi = showcase.copy(
        position = center,
        velocity = Offset(4f, 0f),
        size = 118f,
        expression = MibiExpression.HAPPY,
        evolutionStage = evolutionNumber.coerceAtMost(4),
        shieldEnergy = if (evolutionNumber >= 1) 1f else 0f,
        hasWings = true,
        wingPhase = (frame.intValue * 0.16f)
    )
    // The sprite is looked up by the copy's type, which copy leaves equal to the showcase's type.
    drawMibi(previewMibi, frame.intValue, mibiSprites.getValue(previewMibi.type))
}

/**
 * Flips the mute flag. Every composable that reads muted.value gets the new value on its next
 * recomposition.
 */
private fun toggleMuted(muted: MutableState<Boolean>) {
    muted.value = !muted.value
}

/**
 * HUD finish handler. Opening the dialog also removes the touch layer and the HUD, because
 * GameScreenContent composes them only while this flag is false.
 */
private fun showFinishDialogOn(showFinishDialog: MutableState<Boolean>) {
    showFinishDialog.value = true
}

// Durante o game over o diálogo não pode ser dispensado.
private fun dismissFinishDialogUnlessOver(engine: GameEngine, showFinishDialog: MutableState<Boolean>) {
    // Once the game is over the request is ignored, so tapping outside the dialog or pressing back
    // cannot close it.
    if (engine.gameOver) return
    showFinishDialog.value = false
}

/**
 * The title changes once the engine reports game over, so the same dialog serves both a voluntary
 * stop and the end of the game.
 */
@Composable
private fun finishDialogTitle(engine: GameEngine) {
    Text(
        if (engine.gameOver) "GAME OVER" else "ENCERRAR PARTIDA",
        fontWeight = FontWeight.Black
    )
}

/**
 * Builds the dialog body from the current score, the shared name holder and the stored high-score
 * list.
 */
@Composable
private fun FinishDialogText(engine: GameEngine, playerName: MutableState<String>, highScores: MutableState<List<HighScoreEntry>>) {
    Column {
        // The score is zero-padded to eight digits, so 1234 becomes 00001234. padStart only adds
        // padding, so a score longer than eight digits is shown in full.
        Text("SCORE ${engine.score.toString().padStart(8, '0')}", color = Color(0xFF48F6FF), fontSize = 22.sp, fontWeight = FontWeight.Black)
        Spacer(modifier = Modifier.height(12.dp))
        // Writes straight into the shared playerName holder, so the text typed here is what
        // FinishButton registers. Pasting a longer string keeps only its first ten characters.
        OutlinedTextField(
            value = playerName.value,
            // Player names are limited to 10 characters.
            onValueChange = { playerName.value = it.take(10) },
            label = { Text("ÍÑ ÁÑÕÄÌ") },
            singleLine = true
        )
        Spacer(modifier = Modifier.height(14.dp))
        Text("TOP FIVE", color = Color(0xFFFF4FD8), fontWeight = FontWeight.Black)
        // Always renders five rows. getOrNull returns null for ranks past the end of the list, and
        // those rows show "---" with 00000000, so an empty list still gives five placeholder rows.
        // Entries past the fifth are not shown.
        repeat(5) { index ->
            val entry = highScores.value.getOrNull(index)
            Row(modifier = Modifier.fillMaxWidth()) {
                Text("${index + 1}. ${entry?.name ?: "---"}", color = Color(0xFF48F6FF), modifier = Modifier.weight(1f))
                Text(entry?.score?.toString()?.padStart(8, '0') ?: "00000000", color = Color(0xFFFFEE71), fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
private fun FinishButton(context: Context, engine: GameEngine, onExit: () -> Unit, playerName: MutableState<String>, highScores: MutableState<List<HighScoreEntry>>) {
    // register returns the updated list, which is stored in highScores before onExit runs. The
    // shared state therefore holds the new ranking when the screen is left.
    Button(onClick = {
        highScores.value = HighScoreRepository.register(context, playerName.value, engine.score)
        onExit()
    }) {
        Text("ÈÌÁÑÔÄÌÎÏÄ")
    }
}

/**
 * Hiding this button, together with dismissFinishDialogUnlessOver ignoring dismissal, leaves the
 * game-over dialog with the finish button as its only way out.
 */
@Composable
private fun ContinueButton(engine: GameEngine, showFinishDialog: MutableState<Boolean>) {
    // Only offered while the game is still running; closes the finish dialog.
    if (!engine.gameOver) {
        // Closing the dialog recomposes GameScreenContent with the HUD and touch layer back in
        // place. The frame loop is not stopped when the dialog opens from the HUD, so the engine
        // keeps updating while the dialog is up.
        Button(
            onClick = { showFinishDialog.value = false }
        ) {
            Text("CONTINUAR EL JUEGO")
        }
    }
}

// Game HUD (score, lives, sound and finish buttons) and a small card helper.

@Composable
private fun GameHud(
    engine: GameEngine,
    muted: Boolean,
    onToggleSound: () -> Unit,
    onFinish: () -> Unit
) {
    // The score and lives sit on the left, and a weighted spacer pushes the sound and finish
    // buttons to the right edge. Both actions come from the caller, so this row changes no state
    // itself.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column {
            Text(
                "SCORE",
                color = Color(0xFFFF4FD8),
                fontSize = 8.sp,
                fontWeight = FontWeight.Black
            )
            // Padded to eight digits, the same as in the finish dialog.
            Text(
                engine.score.toString().padStart(8, '0'),
                color = Color(0xFF48F6FF),
                fontSize = 16.sp,
                fontWeight = FontWeight.Black
            )
        }
        Spacer(Modifier.width(10.dp))
        Column {
            Text(
                "VIDAS",
                color = Color(0xFFFF4FD8),
                fontSize = 8.sp,
                fontWeight = FontWeight.Black
            )
            // One heart per life, and zero lives gives an empty line. String.repeat rejects a
            // negative count, so engine.lives must not drop below zero while the HUD is shown.
            Text("♥".repeat(engine.lives), color = Color(0xFFFFEE71), fontSize = 9.sp, fontWeight = FontWeight.Bold)
        }
        // Takes all the remaining width, which pushes the two buttons to the right edge.
        Spacer(Modifier.weight(1f))
        // The label shows the current state: "SOM OFF" while muted, "SOM ♫" otherwise.
        Button(onClick = onToggleSound, contentPadding = PaddingValues(horizontal = 9.dp, vertical = 5.dp)) {
            Text(if (muted) "SOM OFF" else "SOM ♫", fontSize = 9.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(6.dp))
           // Only calls onFinish. Whether the game then ends is decided by the buttons in the
           // dialog.
           Button(
    onClick = onFinish,
    contentPadding = PaddingValues(horizontal = 9.dp, vertical = 5.dp)
) {

    Text(
        "Finalizar",
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold
    )

}
    }
}

/**
 * Card variant on a rounded, translucent surface. The modifier parameter lets the caller size or
 * place it.
 */
@Composable
private fun HudCard(label: String, value: String, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(17.dp),
        color = Color(0xFF17151F).copy(alpha = 0.78f),
        shadowElevation = 5.dp
    ) {
        Column(
            Modifier.padding(horizontal = 11.dp, vertical = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text(label, color = Color(0xFFFF4FD8), fontSize = 8.sp, fontWeight = FontWeight.Black)
            Text(value, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Black, maxLines = 1)
        }
    }
}

/**
 * Plain label and value without a surface. A two-argument call HudCard(label, value) resolves to
 * this overload, because Kotlin prefers the candidate that needs no default arguments over the one
 * with a defaulted modifier.
 */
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
 * Folds any level into 1..10, so descriptions repeat every ten levels. Level 11 gives (10 % 10) +
 * 1 = 1, and level 10 gives 10, which takes the else branch. Kotlin's % keeps the sign of the
 * dividend, so level 0 gives (-1 % 10) + 1 = 0, which also lands in else.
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

/**
 * Same folding over a five-phase cycle. Phase 6 maps to 1 and repeats the first palette, while
 * phase 5 and phase 0 both reach the else pair.
 */
private fun phasePalette(phase: Int): Pair<Color, Color> = when (((phase - 1) % 5) + 1) {
    1 -> Color(0xFFF6E9D5) to Color(0xFFD9EAC4)
    2 -> Color(0xFF342B55) to Color(0xFFB26F88)
    3 -> Color(0xFF73C8EC) to Color(0xFFE4F7FF)
    4 -> Color(0xFF132A45) to Color(0xFF6D5C99)
    else -> Color(0xFF160F27) to Color(0xFF421C4C)
}

/**
 * Ten-phase cycle of background drawables. For example, phase 12 maps to (11 % 10) + 1 = 2.
 */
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
    // Phase 11 gives (33 + 1) % 10 + 1 = 5, phase 12 gives (36 + 1) % 10 + 1 = 8, and phase 13
    // gives (39 + 1) % 10 + 1 = 1. The result is already in 1..10, so phaseBackground's own
    // folding leaves it unchanged. GameScreenContent applies the same formula to choose the
    // overlay scene.
    return phaseBackground((phase * 3 + phase / 10) % 10 + 1)
}

/**
 * Single entry point for drawing a Mibi. Both the game world and the evolution preview render
 * through drawFlightMibi by way of this call.
 */
private fun DrawScope.drawMibi(mibi: Mibi, frame: Int, sprite: ImageBitmap) {
    drawFlightMibi(mibi, frame, sprite)
}

private fun DrawScope.drawFlightMibi(mibi: Mibi, frame: Int, sheet: ImageBitmap) {
    // Speed is the length of the velocity vector. It is only used to choose between fast and slow
    // flight frames.
    val speed = sqrt(mibi.velocity.x * mibi.velocity.x + mibi.velocity.y * mibi.velocity.y)
    // Frames are chosen in priority order: blink, fear and attention override movement. Fast Mibis
    // cycle through 2, 3, 2, 1, stepping every 5 frames, while slow ones alternate 0 and 1 every
    // 11 frames, and the id offset keeps Mibis out of step. Example with frame 23 and id 6: when
    // fast, (23 / 5 + 6 % 4) % 4 = 2 picks list entry 2, which is frame 2; when slow, (23 / 11 + 6
    // % 2) % 2 = 0.
    val selected = when {
        mibi.blinkPhase < 9f -> 5
        mibi.expression == MibiExpression.SCARED -> 4
        mibi.attentionTime > 0f -> 0
        speed > 2.2f -> listOf(2, 3, 2, 1)[(frame / 5 + (mibi.id % 4).toInt()) % 4]
        else -> (frame / 11 + (mibi.id % 2).toInt()) % 2
    }
    // flightFrameBounds must hold six frames per type, since
    // selected ranges from 0 to 5.
    val bounds = flightFrameBounds.getValue(mibi.type)[selected]
    // Width and height of the cropped frame. For example, bounds of (50, 20, 490, 420) give a 440
    // × 400 crop.
    val sourceWidth = bounds[2] - bounds[0]
    val sourceHeight = bounds[3] - bounds[1]
    // Target height in pixels, with TIKI drawn larger. At size 40 the height is 68, or 72.8 for
    // TIKI.
    val scale = (if (mibi.type == MibiType.TIKI) 1.82f else 1.7f) * mibi.size
    // The width keeps the frame's aspect ratio, so crops of different sizes are not stretched. A
    // 440 × 400 crop at height 68 gives a width of 74.8.
    val width = scale * sourceWidth / sourceHeight
    val height = scale
    // Vertical bob of up to 4.5% of the size, about ±1.8 px at size 40. wanderPhase keeps
    // individual Mibis out of step.
    val bob = sin(frame * 0.075f + mibi.wanderPhase) * mibi.size * 0.045f
    // The bob moves the whole drawing, because the sprite, the orbit dots and the shield all use
    // this centre.
    val center = mibi.position + Offset(0f, bob)
    // Mirror the sprite when the Mibi flies to the left.
    val horizontal = if (mibi.velocity.x < -0.08f) -1f else 1f
    // The flip scales x by −1 about the centre, so the sprite stays in place and only its
    // orientation changes. The orbit dots and the shield are drawn after this block, so they are
    // never mirrored.
    withTransform({ scale(horizontal, 1f, center) }) {
        // Frames are laid out in a grid of 512px cells, three per row.
        val sourceX = (selected % 3) * 512 + bounds[0]
        // Frames 3 to 5 come from the second row of the sheet. Frame 4 is at column 4 % 3 = 1 and
        // row 4 / 3 = 1, so its crop starts at (512 + left, 512 + top).
        val sourceY = (selected / 3) * 512 + bounds[1]
        // The destination is truncated to whole pixels, and each side is at least 1, so a tiny or
        // zero size still yields a valid IntSize.
        drawImage(
            image = sheet,
            srcOffset = IntOffset(sourceX, sourceY),
            srcSize = IntSize(sourceWidth, sourceHeight),
            dstOffset = IntOffset((center.x - width / 2f).toInt(), (center.y - height / 2f).toInt()),
            dstSize = IntSize(width.toInt().coerceAtLeast(1), height.toInt().coerceAtLeast(1)),
            filterQuality = FilterQuality.High
        )
    }
    // From stage 3, three dots orbit at 0.9 × size, spaced 2.094 rad apart (about a third of a
    // turn) and rotating with wingPhase.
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
    // The shield ring takes precedence, so a Mibi with shield energy never also shows the thinner
    // protected ring. The radius pulses by 3.5%: at size 40 it swings between about 33.97 and
    // 36.43.
    if (mibi.shieldEnergy > 0f) {
        val radius = mibi.size * .88f * (1f + sin(mibi.wingPhase * .55f) * .035f)
        drawCircle(Color(0xFF5EDCFF).copy(alpha = .16f), radius, center)
        drawCircle(Color(0xFFBDF4FF).copy(alpha = .88f), radius, center, style = Stroke(3.2f))
        // The smaller offset ring reads as a highlight up and to the left.
        drawCircle(
            Color.White.copy(alpha = .68f),
            radius * .72f,
            center - Offset(radius * .12f, radius * .12f),
            style = Stroke(1.4f)
        )
    } else if (mibi.protectedById != null) {
        // Drawn when protectedById is set and the Mibi has no shield energy of its own. It is
        // fainter and thinner than the shield.
        val radius = mibi.size * .84f * (1f + sin(mibi.wingPhase * .5f) * .025f)
        drawCircle(Color(0xFF8BEFFF).copy(alpha = .11f), radius, center)
        drawCircle(Color(0xFFBDF4FF).copy(alpha = .70f), radius, center, style = Stroke(2.4f))
    }
}

// Draws legs, arms and, depending on type and evolution stage, antennae, wings and a tail.
private fun DrawScope.drawAnimatedBodyParts(
    mibi: Mibi,
    bodyColor: Color,
    gaitPhase: Float,
    stepAmount: Float,
    visibleBob: Float
) {
    // Coordinates start from the Mibi's position shifted by visibleBob, and every length scales
    // with s, so the limbs grow with the Mibi. Here any negative x velocity counts as facing left.
    val x = mibi.position.x
    val y = mibi.position.y + visibleBob
    val s = mibi.size
    val direction = if (mibi.velocity.x < 0f) -1f else 1f
    // step and offsetStep are opposite, since sin(g + π) = −sin(g). When one side's stride is
    // +stepAmount, the other side's is −stepAmount.
    val step = sin(gaitPhase) * stepAmount
    val offsetStep = sin(gaitPhase + Math.PI.toFloat()) * stepAmount
    val limbColor = bodyColor.copy(alpha = 0.96f)
    val jointColor = bodyColor.copy(alpha = 0.82f)

    // The left leg takes step and the right leg takes offsetStep, which gives alternating legs.
    // The knee rises a little with the size of the stride.
    for ((side, stride) in listOf(-1f to step, 1f to offsetStep)) {
        val hip = Offset(x + side * s * 0.22f, y + s * 0.31f)
        val knee = Offset(
            x = hip.x + stride * s * 0.10f,
            y = hip.y + s * (0.20f - abs(stride) * 0.035f)
        )
        // Because of max(stride, 0), only forward strides lift the foot; a backward stride keeps
        // the full 0.16 × s drop.
        val foot = Offset(
            x = knee.x + stride * s * 0.13f + direction * s * 0.025f,
            y = knee.y + s * (0.16f - max(stride, 0f) * 0.08f)
        )

        // The upper segment is drawn first, more transparent and with a thicker stroke, and the
        // lower segment is drawn over it at the knee.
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
        drawOval(
            color = limbColor,
            topLeft = Offset(foot.x - s * 0.09f, foot.y - s * 0.035f),
            size = Size(s * 0.18f, s * 0.085f)
        )
    }

    // The arms take the strides swapped relative to the legs, so each arm swings opposite the leg
    // on its own side.
    for ((side, stride) in listOf(-1f to offsetStep, 1f to step)) {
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

    // Antennae appear for LUMI and TIKI at any stage, and for every other type from stage 2.
    val shouldDrawLongParts =
        mibi.type == MibiType.LUMI || mibi.type == MibiType.TIKI || mibi.evolutionStage >= 2
    if (shouldDrawLongParts) {
        for (side in listOf(-1f, 1f)) {
            val base = Offset(x + side * s * 0.19f, y - s * 0.55f)
            // Antennae lean against the flight direction in proportion to speed. At speedFactor 1
            // the tip shifts back by 0.10 × s.
            val flow = -direction * speedFactor(mibi) * s * 0.10f
            // Opposite phase offsets for the two sides make the antennae sway out of step with
            // each other.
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

    // flap lies in −1..1. At flap 1 the wing tip sits 0.42 × s above the shoulder and 0.57 × s
    // outward; at −1 it sits 0.06 × s below and 0.43 × s outward.
    if (mibi.hasWings) {
        val flap = sin(mibi.wingPhase * 1.35f)
        for (side in listOf(-1f, 1f)) {
            val shoulder = Offset(x + side * s * 0.32f, y - s * 0.18f)
            val tip = Offset(
                x = shoulder.x + side * s * (0.50f + flap * 0.07f),
                y = shoulder.y - s * (0.18f + flap * 0.24f)
            )
            // Closed shape: one curve runs out to the tip along the upper edge and a second
            // returns along the lower edge. The gradient fill runs from the shoulder to the tip.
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

    // The tail is drawn for TIKI at any stage and for other types from stage 3. It trails on the
    // side opposite the facing direction.
    val shouldDrawTail = mibi.type == MibiType.TIKI || mibi.evolutionStage >= 3
    if (shouldDrawTail) {
        val side = -direction
        val root = Offset(x + side * s * 0.39f, y + s * 0.20f)
        var previous = root
        // Five segments are chained from the root, each starting where the previous one ended.
        // Wave amplitude grows with progress, so the tip moves most, and the phase shifts by 0.75
        // per segment so the wave travels along the tail. At the tip the width has tapered to
        // 0.053 × s and alpha to 0.74.
        for (i in 0 until 5) {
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
            previous = tail
        }
        // Glowing dot on the tail tip, which is the last point the loop reached.
        drawCircle(Color(0xFF80E7FF).copy(alpha = 0.86f), s * 0.055f, previous)
    }
}

// Speed relative to 9 units, clamped to 0..1.
private fun speedFactor(mibi: Mibi): Float =
    (sqrt(mibi.velocity.x * mibi.velocity.x + mibi.velocity.y * mibi.velocity.y) / 9f).coerceIn(0f, 1f)

/**
 * Alpha follows life clamped to 0..1, so lives above 1 draw fully opaque and lives at or below 0
 * are invisible. The streak runs from 2.8 velocity steps behind the particle to its position.
 * Width and radii keep a floor of 30% and 25%, so the shape stays while the alpha fades: life 0.1
 * gives alpha 0.1 and a core radius of size × 0.42 × 0.25.
 */
private fun DrawScope.drawParticle(particle: MibiParticle) {
    val alpha = particle.life.coerceIn(0f, 1f)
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

// Drawing helpers for the scenic backdrops of the game:
// desert, glacier, volcanic, ocean and ruins, plus the wind-swayed vegetation.
private fun DrawScope.drawDesertEnvironment(elapsed: Float, wind: Float) {
    // elapsed uses the time units from drawEnvironmentAnimation (frame / 60), and wind stays
    // within about −1..1.
    val dune = Color(0xFFE8C187)
    // Thirty-two sand streaks. x wraps over width + 120 and then shifts by −60, so each streak
    // enters 60 px left of the screen and leaves 60 px past the right edge. i % 6 gives six
    // slightly different speeds.
    for (i in 0..31) {
        val speed = 34f + (i % 6)
        val x = ((i * 73f + elapsed * speed + wind * 45f) % (size.width + 120f)) - 60f
        // Rows spread downward from 34% of the height in 13 bands, each bobbing ±17 px.
        val y = size.height * (0.34f + (i % 13) * 0.048f) + sin(elapsed * 0.5f + i) * 17f
        drawLine(
            color = dune.copy(alpha = 0.13f),
            start = Offset(x, y),
            end = Offset(x + 38f + wind * 20f, y - 4f),
            strokeWidth = 1.4f,
        )
    }
    val heat = Color(0xFFD7A969)
    // Four large, faint ovals drift slowly. The wide 340 px wrap margin lets them travel past the
    // right edge before they reappear on the left.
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
    // Forty-six snowflakes. y wraps over the screen height, so flakes fall and restart at the top,
    // while x drifts with the wind over width + 80, with a 40 px margin on each side. Alpha and
    // radius cycle with i, so the flakes differ.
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
    // One broad aurora band across the upper sky. Its first control point rises and falls by 3% of
    // the height over time, and both ends reach 30 px past the screen edges.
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
    // Forty-two embers rise from the bottom: rise wraps over the height and y is height − rise. x
    // sways ±20 px and shifts with the wind, and every third ember is white.
    for (i in 0..41) {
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
    // Twenty-eight short diagonal streaks fall quickly, at 180 units per time unit, across the
    // scene.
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
    // Thirty-four bubble rings rise. y counts up from the bottom and wraps over height + 50, so
    // each ring leaves 50 px above the top before restarting. Adding size.width before the modulo
    // keeps the dividend positive when the sine term is negative, so x stays within 0..width.
    for (i in 0..33) {
        val y = size.height - ((i * 83f + elapsed * (18f + i % 7)) % (size.height + 50f))
        val x = ((i * 97f + sin(elapsed * 0.45f + i) * 34f + size.width) % size.width)
        drawCircle(
            color = foam.copy(alpha = 0.34f),
            radius = 2f + (i % 5),
            center = Offset(x, y),
            style = Stroke(width = 1.2f),
        )
    }
    // Nine thin, faint ovals drift right in bands starting at 18% of the height.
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
    // Thirty-eight slanted streaks all move at the same speed. The i × 109 and i × 71 offsets
    // spread out their starting points.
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
        // Each ring's radius grows from 8 to 100 and then restarts. Alpha falls linearly with the
        // radius, down to (1 − 100 / 110) × 0.18 ≈ 0.016 at the largest, so rings fade as they
        // expand.
        val ring = (elapsed * 28f + i * 43f) % 92f + 8f
        drawCircle(
            color = Color(0xFFCCE7EE).copy(alpha = (1f - ring / 110f) * 0.18f),
            radius = ring,
            center = Offset(size.width * (0.12f + i * 0.13f), size.height * (0.66f + (i % 3) * 0.11f)),
            style = Stroke(width = 1.5f),
        )
    }
    // The two sines sum above 1.72 only when both are near their peaks, so flicker is usually 0
    // and nothing is drawn. Its largest value is 0.28, capped to 0.14 alpha.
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
    // Blades sit in count equal columns, each placed 35% of the way into its column. Base heights
    // step down in five rows, each 4.5% of the height lower.
    repeat(count) { index ->
        val x = (index + 0.35f) * size.width / count
        val baseY = size.height * startRatio + (index % 5) * size.height * 0.045f
        // Blade length cycles through 24..69 px via (index × 17) % 46.
        val blade = 24f + (index * 17 % 46)
        // The bend combines wind, scaled up for longer blades, with a ±5 px sway whose rate
        // differs by index % 4. With wind 1, a 60 px blade bends 18 + 19.2 = 37.2 px, plus the
        // sway.
        val bend = (wind * (18f + blade * 0.32f) + sin(elapsed * (1.15f + (index % 4) * 0.09f) + index * 0.83f) * 5f)
        val path = Path().apply {
            moveTo(x, baseY)
            // One cubic per blade from base to tip. The control points take growing shares of the
            // bend, so the blade curves more toward the top.
            cubicTo(x + bend * 0.18f, baseY - blade * 0.42f, x + bend * 0.76f, baseY - blade * 0.72f, x + bend, baseY - blade)
        }
        drawPath(
            path = path,
            color = color.copy(alpha = 0.34f + (index % 4) * 0.06f),
            style = Stroke(width = 1.4f + (index % 3) * 0.45f),
        )
    }
}

// Conteúdo do BoxWithConstraints do ecrã de jogo: prepara o motor com o tamanho da caixa e desenha
// o fundo, as telas, o aviso de evolução, a camada de toque, o HUD e o diálogo de fim de jogo.
@Composable
private fun GameScreenContent(
    engine: GameEngine,
    mibiSprites: Map<MibiType, ImageBitmap>,
    muted: MutableState<Boolean>,
    frame: MutableIntState,
    showFinishDialog: MutableState<Boolean>,
    context: Context,
    onExit: () -> Unit,
    playerName: MutableState<String>,
    highScores: MutableState<List<HighScoreEntry>>,
    boxScope: BoxWithConstraintsScope
) {
    // Converts the box constraints to pixels. When maxWidth or maxHeight changes, the frame loop
    // and the touch handler keyed on these values are restarted.
    val density = LocalDensity.current
    val widthPx = with(density) { boxScope.maxWidth.toPx() }
    val heightPx = with(density) { boxScope.maxHeight.toPx() }
    // Topo da zona jogável, em píxeis.
    val topPaddingPx = with(density) { 78.dp.toPx() }
    // Runs on every recomposition of this content, and the frame counter triggers a recomposition
    // once per tick, so initialize receives the current size and top margin every frame.
    engine.initialize(widthPx, heightPx, topPaddingPx)
    // The audio composables receive plain values read from the engine. Muting works by passing
    // muted.value to each of them.
    PhaseAudio(
        phase = engine.phase,
        combo = engine.combo,
        phaseProgress = engine.phaseProgress,
        successfulTouches = engine.playerProfile.successfulTouches,
        gameOver = engine.gameOver,
        muted = muted.value
    )
    MibiTouchAudio(engine.hitSoundSequence, muted.value)
    GameOverAudio(engine.gameOver, muted.value)

    // Main backdrop for the current phase, on a ten-phase cycle.
    val background = painterResource(id = phaseBackground(engine.phase))
    Image(
        painter = background,
        contentDescription = null,
        modifier = Modifier.fillMaxSize().graphicsLayer {
            // The image is enlarged by 4.5% and shifted by a slow sine of up to 5 px horizontally
            // and 3 px vertically. The enlargement gives enough margin that the shift does not
            // uncover an edge. At 60 frames per second, 0.0017 per frame makes a period of about a
            // minute, and adding engine.phase starts each phase at a different point of the
            // motion.
            val breath = sin((frame.intValue * 0.0017f) + engine.phase) * 5f
            scaleX = 1.045f
            scaleY = 1.045f
            translationX = breath
            translationY = sin((frame.intValue * 0.0011f) + (engine.phase * 0.7f)) * 3f
        },
        contentScale = ContentScale.Crop
    )
    // From phase 11 on, a second background from the scrambled phase is laid over the first at 24%
    // opacity.
    if (engine.phase > 10) {
        val hybridBackground = painterResource(id = hybridPhaseBackground(engine.phase))
        Image(
            painter = hybridBackground,
            contentDescription = null,
            modifier = Modifier.fillMaxSize().graphicsLayer {
                scaleX = 1.06f
                scaleY = 1.06f
                // The 6% enlargement leaves room for the ±7 px sway.
                translationX = sin((frame.intValue * 0.0013f) + (engine.phase * 0.4f)) * 7f
            },
            contentScale = ContentScale.Crop,
            alpha = 0.24f
        )
    }

    // Loop principal: físicas em passos fixos de 8ms e desenho a cada frame (withFrameMillis).
    LaunchedEffect(engine, widthPx, heightPx) {
        // The first frame time only sets the baseline; no physics runs for it.
        var lastFrameTime = withFrameMillis { it }
        var physicsAccumulator = 0L
        phaseStepLoop@ while (true) {
            val now = withFrameMillis { it }
            // The gap is clamped to 0..100 ms, so a long stall runs at most 12 steps instead of
            // catching up on the whole gap. A 17 ms gap gives two 8 ms steps and carries 1 ms
            // forward. A 250 ms gap is cut to 100 ms, which gives 12 steps with 4 ms left over.
            val elapsed = (now - lastFrameTime).coerceIn(0L, 100L)
            lastFrameTime = now
            physicsAccumulator += elapsed
            // Steps the engine in fixed 8 ms increments while enough time has built up, so physics
            // speed does not depend on the display rate.
            while (physicsAccumulator >= 8L) {
                try {
                    engine.update(widthPx, heightPx, topPaddingPx)
                    physicsAccumulator -= 8L
                    // Game over ends the loop: the dialog opens and the frame counter stops
                    // advancing, which freezes everything animated by frame. Opening the dialog
                    // from the HUD does not stop this loop.
                    if (engine.gameOver) {
                        showFinishDialog.value = true
                        break@phaseStepLoop
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    physicsAccumulator = 0L
                    e.printStackTrace()
                    break@phaseStepLoop
                }
            }
            // One increment per display frame, however many physics steps ran. This counter is the
            // clock for all the drawing below.
            frame.intValue++
        }
    }

    // Procedural scene on its own canvas beneath the Mibis. From phase 11, a second scene chosen
    // with the same formula as hybridPhaseBackground is drawn over it, with the frame offset by
    // 137 so its motion and wind do not line up with the first.
    Canvas(Modifier.fillMaxSize()) {
        drawEnvironmentAnimation(engine.phase, frame.intValue)
        if (engine.phase > 10) {
            // For example, phase 11 gives (33 + 1) % 10 + 1 = 5, which drawEnvironmentAnimation
            // maps to its case 4.
            val elementalPhase = ((engine.phase * 3) + (engine.phase / 10)) % 10 + 1
            drawEnvironmentAnimation(elementalPhase, frame.intValue + 137)
        }
    }
    Canvas(Modifier.fillMaxSize()) {
        // Lê o valor frame para que o Compose redesenhe a cada tick.
        frame.intValue
        // Drawn after the environment canvas, so Mibis and particles appear over the scene.
        drawGameWorld(engine, frame, mibiSprites)
    }
    if (engine.evolutionNoticeFrames > 0) {
        // Surface opacity follows the counter: 240 or more gives the full 0.88 alpha and 120 gives
        // 0.44, so the notice fades as the count falls.
        val noticeProgress = (engine.evolutionNoticeFrames / 240f).coerceIn(0f, 1f)
        // The number shown is at least 1: phase 3 shows 2, and phases 1 and 2 both show 1.
        val newStage = (engine.phase - 1).coerceAtLeast(1)
        // The living Mibi with the highest stage supplies the preview. With no living Mibi this is
        // null, and the header shows only text.
        val showcaseMibi = engine.mibis
            .filter { it.alive }
            .maxByOrNull { it.evolutionStage }
        Surface(
            modifier = with(boxScope) { Modifier.align(Alignment.Center) },
            shape = RoundedCornerShape(24.dp),
            color = Color(0xFF101523).copy(alpha = noticeProgress * 0.88f),
            shadowElevation = 12.dp
        ) {
            evolutionHeader(newStage, showcaseMibi, mibiSprites, frame)
        }
    }
    // The touch layer stays in composition only while the dialog is closed. Removing it cancels
    // its pointerInput, so touches do not reach the engine while the dialog is up.
    if (!showFinishDialog.value) {
        // The handler is remembered per engine and size, so a size change builds a new one; it
        // also receives the shared frame holder.
        val touchHandler = remember(engine, widthPx, heightPx) {
            GameTouchHandler(engine, widthPx, heightPx, frame)
        }
        // Camada transparente por cima de todo o desenho que recebe os toques.
        Box(Modifier.fillMaxSize().pointerInput(widthPx, heightPx) { with(touchHandler) { handlePointerInput() } })
    }
    // The HUD is hidden while the dialog is open. Its finish button only sets the flag.
    if (!showFinishDialog.value) {
        GameHud(
            engine = engine,
            muted = muted.value,
            onToggleSound = { toggleMuted(muted) },
            onFinish = { showFinishDialogOn(showFinishDialog) }
        )
    }

    // Diálogo de fim de jogo, mostrado enquanto showFinishDialog estiver activo.
    if (showFinishDialog.value) {
        // Dismissal goes through dismissFinishDialogUnlessOver, so back or an outside tap closes
        // the dialog only while the game is still running.
        AlertDialog(
            onDismissRequest = { dismissFinishDialogUnlessOver(engine, showFinishDialog) },
            confirmButton = {
                FinishButton(context, engine, onExit, playerName, highScores)
            },
            dismissButton = { ContinueButton(engine, showFinishDialog) },
            title = { finishDialogTitle(engine) },
            text = { FinishDialogText(engine, playerName, highScores) },
            containerColor = Color(0xFF09051A),
            titleContentColor = Color(0xFFFF4FD8),
            textContentColor = Color.White
        )
    }
    // Lê frame para recompor este conteúdo a cada tick.
    frame.intValue
}

// Top five scores laid out side by side; empty slots show placeholders.
@Composable
private fun LegacyHighScoresPanel(highScores: List<HighScoreEntry>) {
    Column(Modifier.padding(horizontal = 9.dp, vertical = 6.dp)) {
        Text(
            "\u2605 TOP FIVE // HIGH SCORES \u2605",
            color = Color(0xFFFF4FD8),
            fontSize = 10.sp,
            fontWeight = FontWeight.Black
        )
        Row(Modifier.fillMaxWidth()) {
            // Always five columns. getOrNull yields null past the end of the list, which shows the
            // placeholders.
            for (index in 0 until 5) {
                val entry = highScores.getOrNull(index)
                Column(Modifier.weight(1f)) {
                    Text(
                        "${index + 1}. ${entry?.name ?: "---"}",
                        color = Color(0xFF48F6FF),
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Scores here are padded to six digits, unlike the eight used in the HUD and
                    // the dialog, so 1234 shows as 001234.
                    Text(
                        entry?.score?.toString()?.padStart(6, '0') ?: "000000",
                        color = Color(0xFFFFEE71),
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Black
                    )
                }
            }
        }
    }
}

@Composable
private fun LegacyComboLabel(engine: GameEngine) {
    // Shows the engine's current combo and multiplier on one line, for example "COMBO 7 • x2".
    Text(
        "COMBO ${engine.combo}  \u2022  x${engine.multiplier}",
        Modifier.padding(horizontal = 13.dp, vertical = 6.dp),
        color = Color(0xFF392A19),
        fontSize = 13.sp,
        fontWeight = FontWeight.Black
    )
}

/**
 * Picks and draws the animated scene for a phase on a ten-phase cycle. Dividing frame by 60 turns
 * frames into time, one unit per second at 60 frames per second. Wind is a sum of three slow sines
 * with amplitudes 0.55, 0.28 and 0.17, so it stays within −1..1. Cases 0 to 4 are drawn inline,
 * and the rest delegate to the environment helpers.
 */
private fun DrawScope.drawEnvironmentAnimation(phase: Int, frame: Int) {
    val time = frame / 60f
    val wind = sin(time * 0.37f) * 0.55f + sin(time * 0.91f + 1.7f) * 0.28f + sin(time * 0.13f + 4.1f) * 0.17f

    // Kotlin's % keeps the dividend's sign, so phase 0 gives −1 and falls to the ruins branch.
    // Phase 11 gives 0, the same as phase 1.
    when ((phase - 1) % 10) {
        // Vegetation, three clouds built from three circles each, five birds and fourteen drifting
        // sparks.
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
                // Birds wrap at the screen width, so each one jumps from the right edge back to
                // the left.
                val x = ((size.width * 0.12f) + index * 137f + time * speed) % size.width
                val y = size.height * (0.28f + (index % 3) * 0.09f) + sin(time * 2f + index) * 22f
                // Each bird flaps at its own rate, and bird size cycles through 0.65, 0.87 and
                // 1.09.
                drawAnimatedBird(Offset(x, y), 0.65f + (index % 3) * 0.22f, time * (6.5f + index * 0.35f) + index * 1.4f)
            }

            repeat(14) { index ->
                val x = (index * 79f + time * (18f + index % 4)) % size.width
                // Sparks oscillate ±18% of the height around the middle of the screen.
                val y = size.height * 0.52f + sin(time * 2.8f + index * 1.7f) * size.height * 0.18f
                val color = if (index % 2 == 0) Color(0xFFFFE26F) else Color(0xFF7BE6FF)
                drawCircle(color, 2.5f, Offset(x, y))
            }
        }

        1 -> {
            // Darker vegetation, with the wind at 58% strength.
            drawWindVegetation(time, wind * 0.58f, Color(0xFF183E30), 0.76f, 28)

            repeat(24) { index ->
                val drift = sin(time * 0.7f + index) * 45f
                // Adding size.width before the modulo keeps x positive when the drift, which can
                // reach −45 px, outweighs index × 83. Only index 0 can go negative.
                val x = ((index * 83f + drift + size.width) % size.width)
                val y = size.height * (0.18f + (index % 9) * 0.085f) + sin(time * 1.9f + index * 0.8f) * 28f
                // Brightness pulses and is clamped to 0.10..0.80, so the lights dim but never
                // disappear.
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

        // Clouds, three waterfalls at fixed fractions of the width, ripples below them, slanted
        // light streaks from the left and three birds. Seeds 0, 1 and 2 keep the waterfalls out of
        // step with each other.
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
                val y = (time * 90f + index * 170f) % size.height
                drawLine(
                    color = Color.White.copy(alpha = 0.28f),
                    start = Offset(0f, y),
                    end = Offset(size.width * 0.28f, y - 18f),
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
            // Seven wide, faint mist ovals and five birds, then vegetation bent by wind at 135%
            // strength, drawn last so it sits in front.
            repeat(7) { index ->
                val speed = 9f + index * 2.2f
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

            drawWindVegetation(time, wind * 1.35f, Color(0xFF556348), 0.84f, 18)
        }

        4 -> {
            // Thirty-five twinkling stars in fixed rows with a slow horizontal drift. Their alpha
            // is clamped to 0.08..0.90.
            repeat(35) { index ->
                val x = (index * 97f + time * (4f + index % 3)) % size.width
                val y = (index * 151f) % size.height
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

            // Uses the same two-sine threshold as the ruins flicker. A flash appears only when the
            // sum passes 1.62; at most it reaches 0.38, which is capped to 0.18 alpha.
            val lightning = (sin(time * 0.41f) + sin(time * 1.73f + 2.4f) - 1.62f).coerceAtLeast(0f)
            if (lightning > 0f) {
                drawRect(Color(0xFFD8D2FF).copy(alpha = lightning.coerceAtMost(0.18f)))
            }
        }

        // Cases 5 to 8 delegate to the helpers, and the ocean scene takes no wind.
        5 -> drawDesertEnvironment(time, wind)
        6 -> drawGlacierEnvironment(time, wind)
        7 -> drawVolcanicEnvironment(time, wind)
        8 -> drawOceanEnvironment(time)
        else -> drawRuinsEnvironment(time, wind)
    }
}

// Ripples that drift down the river and widen while they fade out.
private fun DrawScope.drawRiverCurrent(
    time: Float
) {
    // Eleven ripples, each with a progress of 0..1 that wraps. index / 11 spreads them evenly, and
    // a slightly different rate per index lets them drift apart. As progress goes from 0 to 1, a
    // ripple moves from 62% to 97% of the height, widens from 34 px to 34 px plus 31% of the
    // width, and fades to transparent.
    repeat(11) { index ->
        val progress = (time * (0.055f + index * 0.002f) + index / 11f) % 1f
        val y = size.height * (0.62f + progress * 0.35f)
        val width = 34f + progress * size.width * 0.31f
        // Ripples centre on 52% of the width, below the middle waterfall, and sway ±18 px.
        val x = size.width * 0.52f +
                sin(time * 0.7f + index) * 18f

        drawOval(
            color = Color(0xFFCBF7FF).copy(alpha = 0.22f * (1f - progress)),
            topLeft = Offset(x - width / 2f, y),
            size = Size(width, 3f + progress * 2f)
        )
    }
}

/**
 * Bird facing right. The head, beak and tail are placed using bodyWidth, and the two wing paths
 * are mirror images about center.x. Every measurement is multiplied by scale.
 */
private fun DrawScope.drawAnimatedBird(
    center: Offset,
    scale: Float,
    wingPhase: Float
) {
    val flap = sin(wingPhase)
    // Wings rise and fall by up to 11 × scale. The wing tip moves the opposite way by a quarter of
    // that, so the wing bends at mid-length.
    val wingLift = flap * 11f * scale

    val bodyColor = Color(0xFF26343A).copy(alpha = 0.84f)
    val wingColor = Color(0xFF354A51).copy(alpha = 0.78f)

    val bodyWidth = 20f * scale
    val bodyHeight = 7f * scale

    // Upper edge out to the tip, lower edge back toward the body, then closed for filling.
    // Starting 2 × scale from the centre leaves the join for the body oval to cover.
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

    drawPath(path = leftWing, color = wingColor)
    drawPath(path = rightWing, color = wingColor)

    // The body oval is drawn after the wings, so it covers their roots.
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

/**
 * Draws a swaying fall from startY to endY as three stacked strokes of the same path (wide blue,
 * mid pale, thin white core). Falling streaks, spray at the top and mist at the foot are drawn
 * over it. seed offsets the phases, so several falls on screen move independently.
 */
private fun DrawScope.drawLivingWaterfall(
    x: Float,
    startY: Float,
    endY: Float,
    width: Float,
    time: Float,
    seed: Int
) {
    // Sideways sway of up to 12% of the width. The control points use +swing and −0.7 × swing,
    // which gives the fall an S shape.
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

        // Squaring progress makes streaks move slowly near the top and faster lower down: halfway
        // through the cycle, a streak has covered only a quarter of the height. Streaks also
        // lengthen and brighten as eased grows.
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

        // Spray circles move around startY, up to 48% of the width to either side. Their radius
        // cycles with index % 3.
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

        // Mist x drifts over a wrap range of 4 × width centred on the fall, running from 2 × width
        // left of x to 2 × width right before it restarts.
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
