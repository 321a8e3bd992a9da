/*
 * Walks MainActivity from the menu through the intro into the first frames of the game. The
 * Compose clock is stepped by hand, and the test checks what each stage shows and prints it to the
 * console. The print helper logs the engine's score, lives, phase and living Mibis. It returns
 * their positions, so two snapshots can be compared.
 */
package com.zennevik.mibis

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import com.zennevik.mibis.game.GameEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: MainActivity from the menu through the intro into the game, printing each screen. */
@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun menuIntroGame() {
        val players = Players()
        // The clock is set to manual before the click, so each stage lasts exactly as long as the
        // test advances it.
        compose.mainClock.autoAdvance = false
        listOf("MIBIS", "Eles estão aprendendo.", "JOGAR").forEach { compose.onNodeWithText(it).assertIsDisplayed() }
        println("MENU   MIBIS | Eles estão aprendendo. | [JOGAR]")

        compose.onNodeWithText("JOGAR").performClick()
        // Three seconds into the 6.2 s intro, neither the menu title nor the HUD is shown, and the
        // intro clip is playing.
        compose.mainClock.advanceTimeBy(3_000)
        compose.onNodeWithText("MIBIS").assertDoesNotExist()
        compose.onNodeWithText("SCORE").assertDoesNotExist()
        assertTrue(players.of(R.raw.intro_arrival).single().isPlaying)
        println("INTRO  3.0 s of 6.2 s, intro_arrival playing")

        // 3,000 plus 3,400 ms reaches 6.4 s, which is past the end of the intro.
        compose.mainClock.advanceTimeBy(3_400)
        listOf("SCORE", "00000000", "VIDAS", "♥".repeat(7), "SOM ♫", "Finalizar").forEach {
            compose.onNodeWithText(it).assertIsDisplayed()
        }
        val engine = compose.gameEngine()
        val first = print(engine, "GAME  ")
        assertEquals(5, first.size)
        // The HUD is 78 dp tall. Each Mibi's top edge, its centre y minus half its size, must lie
        // at or below the HUD.
        val hudBottom = with(compose.density) { 78.dp.toPx() }
        assertTrue(engine.mibis.all { it.position.y - it.size / 2f >= hudBottom })

        compose.mainClock.advanceTimeBy(500)
        // The positions change over 500 ms, so the Mibis move without any touch.
        assertNotEquals(first, print(engine, "+0.5 s"))
    }

    private fun print(engine: GameEngine, label: String): List<Any> {
        val living = engine.mibis.filter { it.alive }
        println("$label SCORE ${engine.score} | VIDAS ${engine.lives} | phase ${engine.phase} | ${living.size} Mibis")
        living.forEach { println("         ${it.type} at (%.0f, %.0f)".format(it.position.x, it.position.y)) }
        return living.map { it.position }
    }
}
