/*
 * Drives the real app under Robolectric and checks one game rule per test through the screen, the
 * GameEngine that gameEngine finds by reflection, the MediaPlayers that Players records, and the
 * arcade-score preferences. After startGame the Compose main clock only moves when a test advances
 * it. Taps go through tap, which sends a down and an up to the root and then runs one frame.
 * confirm closes the end-of-game dialog through its confirm button. Players must be built before
 * startGame, because it only records players created after its constructor runs.
 */
package com.zennevik.mibis

import android.content.Context
import android.media.AudioManager
import androidx.activity.ComponentDialog
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.zennevik.mibis.mibi.MibiExpression
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** Jobs 4 to 10 of the game, each run from MainActivity as the app joins it. */
@RunWith(RobolectricTestRunner::class)
class GamePlayTest {
    /**
     * Launches MainActivity before each test and exposes its compose tree, main clock, density and
     * activity.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    // Above the HUD's texts and below no Mibi, so a tap there always misses.
    private val corner = Offset(2f, 2f)

    /**
     * The frame after the up lets the game loop run before the caller reads the engine or the
     * screen.
     */
    private fun tap(at: Offset) {
        compose.onRoot().performTouchInput { down(at); up() }
        compose.mainClock.advanceTimeByFrame()
    }

    /**
     * This is the same preference file and top_five key that HighScoreRepositoryTest uses, so a
     * test can seed it first or check afterwards what the dialog saved.
     */
    private fun scores() = compose.activity.getSharedPreferences("mibis_arcade_scores", Context.MODE_PRIVATE)

    /**
     * Picks the dialog's one clickable node that is neither the name field nor the continue
     * button. onNode fails if this filter matches no node or more than one, so another button in
     * the dialog would break every caller.
     */
    private fun confirm() {
        compose.onNode(hasAnyAncestor(isDialog()) and hasClickAction() and !hasSetTextAction() and !hasText("CONTINUAR EL JUEGO"))
            .performClick()
        compose.mainClock.advanceTimeByFrame()
    }

    @Test
    fun tappingAMibiKillsIt() {
        val players = Players()
        compose.startGame()
        val engine = compose.gameEngine()
        // Picks an unshielded Mibi, because a hit on a shielded one only drains the shield (see
        // GameEngineTest).
        val target = engine.mibis.first { it.alive && it.shieldEnergy == 0f }
        tap(target.position)
        assertFalse(target.alive)
        assertEquals(1, engine.combo)
        assertEquals(5, engine.mibis.count { it.alive })
        assertTrue(engine.particles.isNotEmpty())
        // In phase one a kill scores 100 plus fear times 100, shown zero-padded to eight digits:
        // fear 0.5 gives 150, shown as 00000150.
        compose.onNodeWithText("%08d".format(100 + (target.fear * 100).toLong())).assertExists()
        assertTrue(players.of(R.raw.toque).single().isPlaying)
    }

    @Test
    fun mibisWatchAndDodgeTheFingerAndShieldAfterSixTouches() {
        compose.startGame()
        val engine = compose.gameEngine()
        val mibi = engine.mibis.first { it.alive }
        // Puts the finger one Mibi size to the side that faces the screen centre, so it stays on
        // screen and close to the Mibi.
        val towardsMiddle = if (mibi.position.x > compose.onRoot().fetchSemanticsNode().size.width / 2) -1f else 1f
        val finger = mibi.position + Offset(towardsMiddle * mibi.size, 0f)
        // The down counts as the first touch. The one-pixel move checks, before any frame runs,
        // that attentionTarget follows the pointer as it moves.
        compose.onRoot().performTouchInput { down(finger); moveBy(Offset(1f, 0f)) }
        assertEquals(finger + Offset(1f, 0f), mibi.attentionTarget)
        compose.mainClock.advanceTimeByFrame()
        assertTrue(mibi.fear > 0f)
        assertTrue(mibi.expression == MibiExpression.SCARED || mibi.expression == MibiExpression.WATCHING)
        compose.onRoot().performTouchInput { up() }

        assertTrue(engine.mibis.none { it.shieldEnergy > 0f })
        // Shields appear only after six touches: the finger down above plus these five misses in
        // the corner.
        repeat(5) { tap(corner) }
        assertEquals(6, engine.playerProfile.totalTouches)
        assertTrue(engine.mibis.filter { it.alive }.all { it.shieldEnergy > 0f })
        assertTrue(engine.dangerMemories.isNotEmpty())
    }

    @Test
    fun twoMinutesBringPhaseTwo() {
        val players = Players()
        compose.startGame()
        // Ten misses in a row cost one life and leave six hearts, so the phase change can be seen
        // restoring the seventh.
        repeat(10) { tap(corner) }
        compose.onNodeWithText("♥".repeat(6)).assertExists()

        // GameEngine times phases by SystemClock, so the two minutes are added there. The 50 ms on
        // the Compose clock then runs the frames in which the engine notices them.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(120))
        compose.mainClock.advanceTimeBy(50)
        listOf("EVOLUÇÃO 1", "ESCUDO ADAPTATIVO // absorve o primeiro impacto", "♥".repeat(7)).forEach {
            compose.onNodeWithText(it).assertExists()
        }
        // The phase music replaces the base track, whose player has been released and is in END.
        assertTrue(players.of(R.raw.phase_02).single().isPlaying)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.of(R.raw.base_musical).single()).state)
    }

    @Test
    fun phaseMusicLoopsAndSomMutesWithoutRestarting() {
        val players = Players()
        compose.startGame()
        val music = players.of(R.raw.base_musical).single()
        assertTrue(music.isPlaying && music.isLooping)
        // The looping base music starts at volume 0.64, checked on the left channel.
        assertEquals(0.64f, shadowOf(music).leftVolume)
        // Starting the music also requests audio focus from AudioManager.
        assertNotNull(shadowOf(compose.activity.getSystemService(AudioManager::class.java)).lastAudioFocusRequest)

        // SOM toggles mute: the label turns to SOM OFF and the volume drops to 0 on the same
        // player. That player keeps playing and no new one is created.
        compose.onNodeWithText("SOM ♫").performClick()
        compose.mainClock.advanceTimeByFrame()
        compose.onNodeWithText("SOM OFF").assertExists()
        assertEquals(0f, shadowOf(music).leftVolume)
        assertEquals(listOf(music), players.of(R.raw.base_musical))
        assertTrue(music.isPlaying)
    }

    @Test
    fun finalizarOpensTheDialogThatRegistersTheScore() {
        compose.startGame()
        // Finalizar opens the end dialog, and CONTINUAR EL JUEGO closes it so the game goes on.
        compose.onNodeWithText("Finalizar").performClick()
        compose.mainClock.advanceTimeByFrame()
        compose.onNodeWithText("ENCERRAR PARTIDA").assertExists()
        compose.onNodeWithText("CONTINUAR EL JUEGO").performClick()
        compose.mainClock.advanceTimeByFrame()
        compose.onNodeWithText("ENCERRAR PARTIDA").assertDoesNotExist()

        // A system back press opens the same dialog.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.mainClock.advanceTimeByFrame()
        compose.onNodeWithText("ENCERRAR PARTIDA").assertExists()
        // The typed name is saved cleaned and upper-cased, with score 0, in the NAME|SCORE form.
        compose.onNode(hasSetTextAction()).performTextInput("ana-01 maria")
        confirm()
        // Confirming returns to the menu, whose title is MIBIS.
        compose.onNodeWithText("MIBIS").assertExists()
        assertEquals("ANA01 MAR|0", scores().getString("top_five", null))
    }

    @Test
    fun gameOverOpensTheDialogThatOnlyConfirms() {
        val players = Players()
        compose.startGame()
        // Seven lives at ten misses each means the seventieth miss empties the last life.
        repeat(70) { tap(corner) }
        compose.mainClock.advanceTimeBy(50)
        compose.onNodeWithText("GAME OVER").assertExists()
        // After game over the dialog offers no continue button.
        compose.onNodeWithText("CONTINUAR EL JUEGO").assertDoesNotExist()
        assertTrue(players.of(R.raw.game_over).single().isPlaying)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.of(R.raw.base_musical).single()).state)

        (ShadowDialog.getLatestDialog() as ComponentDialog).onBackPressedDispatcher.onBackPressed()
        compose.mainClock.advanceTimeByFrame()
        compose.onNodeWithText("GAME OVER").assertExists()
        confirm()
        compose.onNodeWithText("MIBIS").assertExists()
        // No name was typed, so the entry is saved under MIBI.
        assertEquals("MIBI|0", scores().getString("top_five", null))
    }

    @Test
    fun aNewGameShowsTheSavedTopFive() {
        // Seeds two scores out of order in the NAME|SCORE;NAME|SCORE form before the game starts.
        scores().edit().putString("top_five", "BOB|300;ANA|500").commit()
        compose.startGame()
        compose.onNodeWithText("Finalizar").performClick()
        compose.mainClock.advanceTimeByFrame()
        // The dialog lists the saved scores highest first and fills the remaining slots with --- .
        listOf("1. ANA", "00000500", "2. BOB", "00000300", "3. ---", "5. ---").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onAllNodesWithText("00000000").assertCountEquals(3)
    }
}
