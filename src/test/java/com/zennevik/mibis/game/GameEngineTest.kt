/*
 * Exercises GameEngine directly on a 1000 by 1000 screen. Mibis are built by hand at y 500 with
 * zero velocity and added to engine.mibis, and touches go through engine.touch. Misses land at (5,
 * 5), away from every placed Mibi. The phase test moves Robolectric's SystemClock forward and then
 * calls update, so the engine sees the elapsed time.
 */
package com.zennevik.mibis.game

import androidx.compose.ui.geometry.Offset
import com.zennevik.mibis.mibi.Mibi
import com.zennevik.mibis.mibi.MibiType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** The rules of GameEngine.touch and of the phase change (GameEngine reads Robolectric's SystemClock). */
@RunWith(RobolectricTestRunner::class)
class GameEngineTest {
    private val engine = GameEngine()

    private fun mibi(id: Long, x: Float, fear: Float = 0f) =
        Mibi(id = id, type = MibiType.BUMBO, position = Offset(x, 500f), velocity = Offset.Zero, size = 80f, fear = fear)
            .also { engine.mibis += it }

    private fun touch(at: Offset) = engine.touch(at, 1000f, 1000f)

    private fun miss(times: Int) = repeat(times) { touch(Offset(5f, 5f)) }

    @Test
    fun aKillScoresByPhaseMultiplierAndFearThenRaisesTheCombo() {
        val first = mibi(1, 500f, fear = 0.5f)
        // Phase one scores 100 plus fear times 100, so fear 0.5 gives 150.
        touch(first.position)
        assertFalse(first.alive)
        assertEquals(150L, engine.score)
        assertEquals(1, engine.combo)
        assertEquals(1, engine.mibis.count { it.alive })

        // Each of these touches aims at the Mibi last in the list, which the test expects to be
        // alive.
        repeat(3) { touch(engine.mibis.last().position) }
        // The fourth kill takes the combo from 3 to 4 and so the multiplier to 2.
        assertEquals(4, engine.combo)
        assertEquals(150L + 200L + 200L, engine.score)

        // A single miss resets the combo to 0.
        miss(1)
        assertEquals(0, engine.combo)
    }

    @Test
    fun shieldsGuardiansAndTeleportsSaveTheMibi() {
        val shielded = mibi(1, 200f).apply { shieldEnergy = 1f }
        // A hit on a shield drains it to 0 instead of killing the Mibi, and scores 25.
        touch(shielded.position)
        assertTrue(shielded.alive)
        assertEquals(0f, shielded.shieldEnergy)
        assertEquals(25L, engine.score)

        val guardian = mibi(2, 500f).apply { shieldEnergy = 1f }
        val guarded = mibi(3, 800f).apply { protectedById = guardian.id }
        // Hitting a Mibi whose protectedById names a shielded guardian drains the guardian's
        // shield and clears the link instead. The score rises by 20, from 25 to 45.
        touch(guarded.position)
        assertTrue(guarded.alive)
        assertEquals(0f, guardian.shieldEnergy)
        assertNull(guarded.protectedById)
        assertEquals(45L, engine.score)

        // The Mibi is moved to y 800 so it does not overlap the guardian at (500, 500). At
        // evolution stage 3 a hit makes it teleport instead of dying, which adds 25 and takes the
        // score from 45 to 70.
        val evolved = mibi(4, 500f).apply { position = Offset(500f, 800f); evolutionStage = 3 }
        val from = evolved.position
        touch(from)
        assertTrue(evolved.alive)
        assertNotEquals(from, evolved.position)
        assertEquals(6_620L, evolved.teleportReadyAtMillis)
        assertEquals(70L, engine.score)
        // Still cooling down: the next hit kills.
        touch(evolved.position)
        assertFalse(evolved.alive)
    }

    @Test
    fun tenMissesInARowCostALifeAndNoLivesEndTheGame() {
        val target = mibi(1, 500f)
        // Nine misses, then a hit. The hit resets the miss streak, so the following nine misses
        // cost nothing.
        miss(9)
        touch(target.position)
        miss(9)
        assertEquals(7, engine.lives)
        // The tenth miss in a row costs one of the seven lives.
        miss(1)
        assertEquals(6, engine.lives)
        // 59 more misses: five full runs of ten take lives from 6 to 1 and leave a streak of nine.
        miss(59)
        assertEquals(1, engine.lives)
        assertFalse(engine.gameOver)
        // The next miss completes that run, empties the last life and ends the game.
        miss(1)
        assertEquals(0, engine.lives)
        assertTrue(engine.gameOver)
    }

    @Test
    fun everyTwoMinutesAPhaseRestoresLivesEvolvesAndGrowsThePopulation() {
        engine.initialize(1000f, 1000f)
        engine.update(1000f, 1000f)
        // Ten misses drop lives to 6, so the phase change can be seen restoring them to 7.
        miss(10)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(120))
        engine.update(1000f, 1000f)
        assertEquals(2, engine.phase)
        assertEquals(7, engine.lives)
        // A phase change shows the evolution notice for 240 frames and evolves at least three
        // Mibis.
        assertEquals(240, engine.evolutionNoticeFrames)
        assertTrue(engine.evolvedThisPhase >= 3)
        assertEquals(5, engine.mibis.count { it.alive })

        ShadowSystemClock.advanceBy(Duration.ofSeconds(120))
        engine.update(1000f, 1000f)
        // Phase three raises the living population to six.
        assertEquals(6, engine.mibis.count { it.alive })

        // Several phases at once jump straight to the target; the population stops at 10.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(120L * 20))
        engine.update(1000f, 1000f)
        // From phase 3, twenty more two-minute periods give phase 23, and no Mibi's evolution
        // stage goes past 4.
        assertEquals(23, engine.phase)
        assertEquals(10, engine.mibis.count { it.alive })
        assertTrue(engine.mibis.filter { it.alive }.all { it.evolutionStage <= 4 })
    }
}
