package com.zennevik.mibis.presentation.game

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.imageResource

import com.zennevik.mibis.R
import com.zennevik.mibis.game.GameEngine
import com.zennevik.mibis.game.HighScoreRepository
import com.zennevik.mibis.mibi.MibiType

@Composable
fun GameScreen(onExit: () -> Unit) {
    val context = LocalContext.current
    // remember keeps the same engine across recompositions, but it is rebuilt when the screen
    // leaves composition or on a configuration change.
    val engine = remember { GameEngine() }
    var frame by remember { mutableIntStateOf(0) }
    // Scores are read once when the screen enters composition; the setter passed below replaces
    // the list without reading again.
    var highScores by remember { mutableStateOf(HighScoreRepository.load(context)) }
    var showFinishDialog by remember { mutableStateOf(false) }
    var playerName by remember { mutableStateOf("") }
    var muted by remember { mutableStateOf(false) }

    // Open the finish dialog automatically when the game is over.
    LaunchedEffect(engine.gameOver) {
        // This effect only ever sets the flag to true, so closing the dialog is left to
        // gameContent.
        if (engine.gameOver) showFinishDialog = true
    }
    // While the finish dialog is closed, the back press opens it instead of leaving the screen.
    BackHandler(enabled = !showFinishDialog) {
        // While the dialog is open this handler is disabled, so back presses go to other handlers
        // instead.
        showFinishDialog = true
    }

    val palette = phasePalette(engine.phase)
    val mibiSprites = mapOf(
        MibiType.PIPO to ImageBitmap.imageResource(R.drawable.mibi_pipo_flight),
        MibiType.LUMI to ImageBitmap.imageResource(R.drawable.mibi_lumi_flight),
        MibiType.BUMBO to ImageBitmap.imageResource(R.drawable.mibi_bumbo_flight),
        MibiType.TIKI to ImageBitmap.imageResource(R.drawable.mibi_tiki_flight),
        MibiType.MIMI to ImageBitmap.imageResource(R.drawable.mibi_mimi_flight)
    )

    // The gradient runs from palette.first at the top to palette.second at the bottom and follows
    // engine.phase.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(palette.first, palette.second)))
    ) {
        // Arguments are positional: each state value is followed by its setter, so the order must
        // match gameContent's parameters.
        gameContent(
            engine,
            mibiSprites,
            muted,
            { muted = it },
            frame,
            { frame = it },
            showFinishDialog,
            { showFinishDialog = it },
            context,
            onExit,
            playerName,
            { playerName = it },
            highScores,
            { highScores = it }
        )
    }
}

/**
 * Every type has exactly six entries of four integers, and no value exceeds 500.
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
