/*
 * Plays a timed intro in which a ship lands over a starfield and planet, opens a hatch, lowers a
 * ramp and lets five sprites walk out, then fades to black and calls onFinished. A single linear
 * progress value from 0 to 1 drives every stage. IntroScreen animates it and starts the arrival
 * sound. Each frame it draws a background canvas, the ship image and an overlay canvas. The stages
 * run as follows: landing from 0 to 0.6, planet glow from 0.34, exit from 0.68 to 0.93, and fade
 * from 0.94 to 1. The ship's size and position are computed twice, in dp for the Image and in
 * pixels in drawExitSequence, with the same formulas, so the two must change together.
 */
package com.zennevik.mibis.presentation.intro

import android.media.MediaPlayer
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.zennevik.mibis.R
import kotlin.math.sin

/**
 * onFinished is called once, after the full animation. If the screen leaves composition first,
 * LaunchedEffect cancels its coroutine and onFinished is never called.
 */
@Composable
fun IntroScreen(onFinished: () -> Unit) {
    // remember keeps one Animatable across recompositions. Reading progress.value in composition
    // and inside the canvases redraws everything on each animation frame.
    val progress = remember { Animatable(0f) }
    // Order matters: the list index selects the sprite's row in arrivalSourceBounds, its lane, its
    // start delay and its size. Both lists hold five entries.
    val arrivalSprites = listOf(
        ImageBitmap.imageResource(R.drawable.mibi_pipo_flight),
        ImageBitmap.imageResource(R.drawable.mibi_lumi_flight),
        ImageBitmap.imageResource(R.drawable.mibi_bumbo_flight),
        ImageBitmap.imageResource(R.drawable.mibi_tiki_flight),
        ImageBitmap.imageResource(R.drawable.mibi_mimi_flight),
    )
    IntroArrivalAudio()

    LaunchedEffect(Unit) {
        // The timing is linear over 6.2 s, so progress equals the elapsed fraction, for example
        // 0.5 at 3.1 s. animateTo suspends until the animation ends, so onFinished runs only after
        // that.
        progress.animateTo(1f, tween(6_200, easing = LinearEasing))
        onFinished()
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF02030E), Color(0xFF102A50), Color(0xFF6BBBD0)),
                ),
            ),
    ) {
        // landing reaches 1 at progress 0.6, about 3.72 s, and the ship stays fixed from then on.
        // For example, landing 0.5 gives eased 0.75.
        val landing = (progress.value / 0.6f).coerceIn(0f, 1f)
        // Ease-out: fast at first, slowing toward the end.
        val eased = 1f - (1f - landing) * (1f - landing)
        // Width grows from 42% to 80% of the screen width, and the top moves from -34% to 26% of
        // the height. At eased 0.75, the width is 0.705 and the top is 0.11.
        val shipWidth = maxWidth * (0.42f + 0.38f * eased)
        // The ship starts above the top edge and settles lower as the landing eases in.
        val shipTop = maxHeight * (-0.34f + 0.6f * eased)

        // This canvas is drawn first, so the stars and planet sit behind the ship image.
        Canvas(Modifier.fillMaxSize()) {
            drawSpaceAndEarth(progress.value)
        }
        Image(
            painter = painterResource(R.drawable.intro_spacecraft),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = shipTop)
                .width(shipWidth),
            contentScale = ContentScale.FillWidth,
        )
        // This canvas is drawn after the Image, so the hatch, ramp and sprites cover the hull. It
        // receives the same eased value so its geometry lines up with the image.
        Canvas(Modifier.fillMaxSize()) {
            drawExitSequence(progress.value, eased, arrivalSprites)
            // The fade stays 0 until progress 0.94 and reaches full black at 1. At 0.97 the
            // overlay is half opaque.
            val fade = ((progress.value - 0.94f) / 0.06f).coerceIn(0f, 1f)
            if (fade > 0f) drawRect(Color.Black.copy(alpha = fade))
        }
    }
}

/**
 * Ties playback of the arrival sound to the time this composable stays in composition.
 */
@Composable
private fun IntroArrivalAudio() {
    val context = LocalContext.current
    DisposableEffect(Unit) {
        // MediaPlayer.create returns null when the player cannot be created. The null-safe calls
        // then skip both playback and cleanup.
        val player = MediaPlayer.create(context, R.raw.intro_arrival)
        player?.apply {
            setVolume(0.95f, 0.95f)
            start()
        }

        // runCatching stops a failing stop() call from skipping release(), so the player is freed
        // in every case.
        onDispose {
            player?.let { playingClip ->
                runCatching { playingClip.stop() }
                playingClip.release()
            }
        }
    }
}

/**
 * Draws stars and a partial planet whose positions depend only on size. Only the twinkle and glow
 * change with progress.
 */
private fun DrawScope.drawSpaceAndEarth(progress: Float) {
    val w = size.width
    val h = size.height
    // distant stars
    repeat(54) { i ->
        val x = ((i * 97) % 101) / 101f * w
        // 101 and 67 are prime, so each of the 54 indices gets a distinct x and y. Stars stay
        // within the top 70% of the height. For example, i=1 gives x ≈ 0.96w and y ≈ 0.55h.
        val y = ((i * 53) % 67) / 67f * h * .70f
        // The phase shifts by the index so the stars flicker out of step. Across the run the phase
        // covers about 4.8 cycles, and alpha stays between 0.15 and 0.85.
        val twinkle = (0.45f + .4f * sin(progress * 30f + i))
            .coerceIn(0.15f, 0.9f)
        // Star radii cycle through 1.3, 2.3 and 3.3 px.
        drawCircle(Color.White.copy(alpha = twinkle), radius = 1.3f + (i % 3), center = Offset(x, y))
    }
    // Both circle centres sit below the bottom edge, so only their caps show: the ocean from 0.77h
    // and the land from 0.85h. The rim stroke is just larger than the ocean.
    drawCircle(Color(0xFF1D688C), h * .50f, Offset(w * .50f, h * 1.27f))
    drawCircle(Color(0xFF4BA879), h * .38f, Offset(w * .31f, h * 1.23f))
    drawCircle(Color(0xFFE3F8FF).copy(alpha = .62f), h * .51f, Offset(w * .50f, h * 1.27f), style = Stroke(10f))
    // The glow starts at progress 0.34 and its alpha is capped at 0.38, which it reaches at about
    // progress 0.43.
    val beam = ((progress - .34f) / .24f).coerceIn(0f, .38f)
    if (beam > 0f) drawOval(Color(0xFF73E9FF).copy(alpha = beam), topLeft = Offset(w * .31f, h * .48f), size = Size(w * .38f, h * .34f))
}

private fun DrawScope.drawExitSequence(
    progress: Float,
    easedLanding: Float,
    arrivalSprites: List<ImageBitmap>,
) {
    val w = size.width
    val h = size.height
    // This must match the dp formulas in IntroScreen; here they are applied to the canvas size in
    // pixels.
    val shipWidth = w * (0.42f + 0.38f * easedLanding)
    val shipTop = h * (-0.34f + 0.6f * easedLanding)
    // Hull center and hatch center, as fractions of the ship width.
    val shipCenter = Offset(w / 2f, shipTop + shipWidth * 0.625f)
    val hatchCenter = Offset(shipCenter.x, shipCenter.y + shipWidth * 0.245f)
    // exit runs from 0 to 1 over progress 0.68 to 0.93. Before that, nothing is drawn.
    val exit = ((progress - .68f) / .25f).coerceIn(0f, 1f)
    if (exit <= 0f) return

    // Smoothstep timings for the hatch doors and the ramp.
    val doorRaw = ((exit - 0.04f) / .34f).coerceIn(0f, 1f)
    // Smoothstep eases both ends of the motion. doorRaw runs from exit 0.04 to 0.38, and doorRaw
    // 0.5 gives doorOpen 0.5.
    val doorOpen = doorRaw * doorRaw * (3f - 2f * doorRaw)
    // The ramp runs from exit 0.34 to 0.80, so it always starts after the doors.
    val rampRaw = ((exit - 0.34f) / .46f).coerceIn(0f, 1f)
    val ramp = rampRaw * rampRaw * (3f - 2f * rampRaw)
    val openingWidth = shipWidth * .224f
    val openingHeight = shipWidth * .112f
    val openingTopY = hatchCenter.y - openingHeight / 2f
    val openingBottomY = hatchCenter.y + openingHeight / 2f
    // Returning here while the doors are closed is safe, because the ramp, light and sprites all
    // start later.
    if (doorOpen <= 0f) return

    // The dark interior opens vertically from the hatch centre in proportion to doorOpen.
    drawRoundRect(
        brush = Brush.verticalGradient(
            listOf(Color(0xFF071018), Color(0xFF162A34), Color(0xFF05080B)),
            startY = openingTopY,
            endY = openingBottomY,
        ),
        topLeft = Offset(hatchCenter.x - openingWidth / 2f, hatchCenter.y - openingHeight * doorOpen / 2f),
        size = Size(openingWidth, openingHeight * doorOpen),
        cornerRadius = CornerRadius(shipWidth * .022f),
    )
    // The light starts once the doors are 18% open.
    val lightOn = ((doorOpen - 0.18f) / .82f).coerceIn(0f, 1f)
    if (lightOn > 0f) {
        // The beam length grows from 0.2 to 0.7 of the ship width. Its narrow top spans 68% of the
        // opening.
        val beamHeight = shipWidth * (0.20f + 0.50f * lightOn)
        val beamPath = Path().apply {
            moveTo(hatchCenter.x - openingWidth * .34f, hatchCenter.y)
            lineTo(hatchCenter.x + openingWidth * .34f, hatchCenter.y)
            lineTo(hatchCenter.x + shipWidth * .32f, hatchCenter.y + beamHeight)
            lineTo(hatchCenter.x - shipWidth * .32f, hatchCenter.y + beamHeight)
            close()
        }
        val beamGradient = Brush.verticalGradient(
            listOf(
                Color(0xFFD9FAFF).copy(alpha = lightOn * .34f),
                Color(0xFF80DDEA).copy(alpha = lightOn * .13f),
                Color.Transparent,
            ),
            startY = hatchCenter.y,
            endY = hatchCenter.y + beamHeight,
        )
        drawPath(beamPath, brush = beamGradient)
        // Draws a faint pool of light where the beam ends.
        drawOval(
            Color(0xFFA8F0FF).copy(alpha = lightOn * .13f),
            topLeft = Offset(hatchCenter.x - shipWidth * .34f, hatchCenter.y + beamHeight - shipWidth * .055f),
            size = Size(shipWidth * .68f, shipWidth * .11f),
        )
    }

    // At doorOpen 0 the two panels meet at the centre. At doorOpen 1 their inner edges sit at
    // ±0.53 of the opening width, past its half-width of 0.5, so the opening is fully uncovered.
    val panelSlide = openingWidth * .53f * doorOpen
    val panelWidth = openingWidth * .49f
    val panelHeight = openingHeight * (1f - 0.10f * doorOpen)
    listOf(-1f, 1f).forEach { side ->
        val x = hatchCenter.x + side * (panelWidth / 2f + panelSlide)
        drawRoundRect(
            brush = Brush.verticalGradient(
                listOf(Color(0xFFD6E0E5), Color(0xFF65737D), Color(0xFF2B353D)),
                startY = hatchCenter.y - panelHeight / 2f,
                endY = hatchCenter.y + panelHeight / 2f,
            ),
            topLeft = Offset(x - panelWidth / 2f, hatchCenter.y - panelHeight / 2f),
            size = Size(panelWidth, panelHeight),
            cornerRadius = CornerRadius(shipWidth * .018f),
        )
        // The highlight sits near each panel's inner edge, because side is subtracted.
        drawLine(
            Color(0xFFBCEEFF).copy(alpha = .45f * doorOpen),
            Offset(x - side * panelWidth * .45f, hatchCenter.y - panelHeight * .33f),
            Offset(x - side * panelWidth * .45f, hatchCenter.y + panelHeight * .33f),
            strokeWidth = shipWidth * .004f,
        )
    }
    // The outline is drawn after the panels so it stays visible on top of them.
    drawRoundRect(
        Color(0xFFB9D5DF).copy(alpha = .45f + .35f * doorOpen),
        topLeft = Offset(hatchCenter.x - openingWidth / 2f, hatchCenter.y - openingHeight * doorOpen / 2f),
        size = Size(openingWidth, openingHeight * doorOpen),
        cornerRadius = CornerRadius(shipWidth * .028f),
        style = Stroke(shipWidth * .005f),
    )

    // The deployed ramp grows below the hatch.
    val hingeY = hatchCenter.y + openingHeight * .12f
    // The ramp grows to 0.54 ship widths. rampSpread widens its far end so it tapers outward.
    val rampLength = shipWidth * 0.54f * ramp
    val hingeLeft = Offset(hatchCenter.x - shipWidth * .074f, hingeY)
    val hingeRight = Offset(hatchCenter.x + shipWidth * .074f, hingeY)
    val rampSpread = ramp * shipWidth * .145f
    if (ramp > 0f) {
        val rampPath = Path().apply {
            moveTo(hingeLeft.x, hingeLeft.y)
            lineTo(hingeRight.x, hingeRight.y)
            lineTo(hingeRight.x + rampSpread, hingeY + rampLength)
            lineTo(hingeLeft.x - rampSpread, hingeY + rampLength)
            close()
        }
        // coerceAtLeast keeps the gradient at least 1 px tall while rampLength is near 0.
        drawPath(
            rampPath,
            Brush.verticalGradient(
                listOf(Color(0xFF96A5AE), Color(0xFF4C5963), Color(0xFF252E35)),
                startY = hingeY,
                endY = (hingeY + rampLength).coerceAtLeast(hingeY + 1f),
            ),
        )
        val accentPath = Path().apply {
            moveTo(hatchCenter.x - shipWidth * .045f, hingeY)
            lineTo(hatchCenter.x + shipWidth * .045f, hingeY)
            lineTo(hatchCenter.x + shipWidth * (.05f + .08f * ramp), hingeY + rampLength)
            lineTo(hatchCenter.x - shipWidth * (.05f + .08f * ramp), hingeY + rampLength)
            close()
        }
        drawPath(accentPath, Color(0xFF778590))
        drawLine(
            Color(0xFFD8E2E7),
            Offset(hatchCenter.x - shipWidth * .072f, hingeY),
            Offset(hatchCenter.x - shipWidth * (.07f + .13f * ramp), hingeY + rampLength),
            strokeWidth = shipWidth * .007f,
        )
        drawLine(
            Color(0xFFD8E2E7),
            Offset(hatchCenter.x + shipWidth * .072f, hingeY),
            Offset(hatchCenter.x + shipWidth * (.07f + .13f * ramp), hingeY + rampLength),
            strokeWidth = shipWidth * .007f,
        )
        // Five rungs sit at 1/6 through 5/6 of the ramp length. Their half-width follows the
        // ramp's taper at each point.
        repeat(5) { i ->
            val t = (i + 1) / 6f
            val y = hingeY + rampLength * t
            val halfWidth = shipWidth * (.075f + .13f * ramp * t)
            drawLine(
                Color(0xFF242C32).copy(alpha = ramp),
                Offset(hatchCenter.x - halfWidth, y),
                Offset(hatchCenter.x + halfWidth, y),
                strokeWidth = shipWidth * .004f,
            )
        }
        // The pistons fade in while ramp goes from 0.18 to 0.5.
        val pistonOn = ((ramp - .18f) / .32f).coerceIn(0f, 1f)
        if (pistonOn > 0f) {
            drawLine(
                Color(0xFF71818B).copy(alpha = pistonOn),
                Offset(hatchCenter.x - shipWidth * .10f, hatchCenter.y),
                Offset(hatchCenter.x - shipWidth * .16f, hingeY + rampLength * .58f),
                strokeWidth = shipWidth * .009f,
            )
            drawLine(
                Color(0xFF71818B).copy(alpha = pistonOn),
                Offset(hatchCenter.x + shipWidth * .10f, hatchCenter.y),
                Offset(hatchCenter.x + shipWidth * .16f, hingeY + rampLength * .58f),
                strokeWidth = shipWidth * .009f,
            )
        }
        // Draws a lamp at the ramp tip that brightens as the ramp extends.
        drawCircle(Color(0xFFFFD77A).copy(alpha = .55f + .35f * ramp), shipWidth * .01f, Offset(hatchCenter.x, hingeY + rampLength))
    }

    if (doorOpen > .35f) {
        repeat(8) { i ->
            val lane = ((exit * 4f + i * .13f) % 1f)
            val side = if (i % 2 == 0) -1f else 1f
            val puffX = hatchCenter.x + side * shipWidth * (.08f + .13f * lane)
            val puffY = hatchCenter.y - shipWidth * lane * .11f
            drawCircle(
                Color.White.copy(alpha = (1f - lane) * .24f),
                shipWidth * (.012f + .018f * lane),
                Offset(puffX, puffY),
            )
        }
    }

    // Source region of each sprite: left, top, right, bottom.
    val arrivalSourceBounds = arrayOf(
        intArrayOf(71, 71, 500, 451),
        intArrayOf(66, 52, 500, 471),
        intArrayOf(30, 132, 500, 430),
        intArrayOf(68, 44, 486, 469),
        intArrayOf(37, 90, 500, 468),
    )

    // Sprite starts are staggered by about 0.026 exit units per index. Each walk lasts about 0.31
    // exit units, so the last sprite arrives at about exit 0.90.
    arrivalSprites.forEachIndexed { index, sprite ->
        val walk = ((exit - .49f) * 3.25f - index * 0.085f).coerceIn(0f, 1f)
        if (walk <= 0f) return@forEachIndexed
        // Lane offsets run from -2 to 2 steps of 0.115 ship widths, so sprite 2 walks straight
        // down the centre.
        val lane = (index - 2) * shipWidth * .115f
        val x = hatchCenter.x + lane * walk
        // A sine hop lifts each sprite by up to 0.10 ship widths at mid-walk. The sprite lands at
        // the ramp tip when walk reaches 1.
        val y = hingeY + rampLength * walk - sin(walk * 3.1416f) * shipWidth * .10f
        val bob = sin(progress * 68f + index * 1.4f) * shipWidth * .009f
        // Odd-indexed sprites are drawn slightly larger.
        val size = shipWidth * (.145f + (index % 2) * .008f)
        val src = arrivalSourceBounds[index]
        val width = src[2] - src[0]
        val height = src[3] - src[1]
        // Keeps the crop's aspect ratio. The first crop is 429 by 380, so its width is size × 429
        // / 380.
        val spriteWidth = size * width / height

        // Destination values are truncated to whole pixels, and each size is at least 1 so
        // drawImage never gets a zero size.
        drawImage(
            image = sprite,
            srcOffset = IntOffset(src[0], src[1]),
            srcSize = IntSize(width, height),
            dstOffset = IntOffset(
                (x - spriteWidth / 2f).toInt(),
                (y - size / 2f + bob).toInt(),
            ),
            dstSize = IntSize(
                spriteWidth.toInt().coerceAtLeast(1),
                size.toInt().coerceAtLeast(1),
            ),
            filterQuality = FilterQuality.High,
        )
    }
}
