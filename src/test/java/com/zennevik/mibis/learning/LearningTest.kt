/*
 * Tests both halves of learning as plain JUnit tests. TouchAnalyzer turns registered touches into
 * a preferred area, which it stores on the PlayerProfile as fractions of the screen size.
 * LearningEngine.applyLearning reads that profile to push a nearby Mibi away. JUnit builds a new
 * instance for each test, so each test starts from a fresh profile and analyzer.
 */
package com.zennevik.mibis.learning

import androidx.compose.ui.geometry.Offset
import com.zennevik.mibis.game.TouchAnalyzer
import com.zennevik.mibis.mibi.Mibi
import com.zennevik.mibis.mibi.MibiExpression
import com.zennevik.mibis.mibi.MibiType
import org.junit.Assert.assertEquals
import org.junit.Test

/** TouchAnalyzer finds the preferred touch area; LearningEngine makes the Mibis flee it. */
class LearningTest {
    private val profile = PlayerProfile()
    private val analyzer = TouchAnalyzer()

    @Test
    fun thePreferredAreaFollowsTheLastFiftyTouchesOfAScreenWithASize() {
        // Only the last fifty touches count. After fifty touches at (250, 400) on a 1000 by 500
        // screen, the preferred area is 250/1000 = 0.25 across and 400/500 = 0.8 down.
        repeat(50) { analyzer.registerTouch(Offset(0f, 0f), 1000f, 500f, profile) }
        repeat(50) { analyzer.registerTouch(Offset(250f, 400f), 1000f, 500f, profile) }
        assertEquals(0.25f, profile.preferredX)
        assertEquals(0.8f, profile.preferredY)

        // A touch on a zero-width screen still counts toward totalTouches but leaves the preferred
        // area unchanged.
        analyzer.registerTouch(Offset(900f, 0f), 0f, 500f, profile)
        assertEquals(101, profile.totalTouches)
        assertEquals(0.25f, profile.preferredX)
    }

    @Test
    fun mibisFleeThePreferredAreaFromTheFifteenthTouchWithin180Px() {
        val engine = LearningEngine()
        val near = Mibi(1, MibiType.LUMI, Offset(600f, 500f), Offset(1f, 1f), 80f)
        val far = Mibi(2, MibiType.LUMI, Offset(700f, 500f), Offset(1f, 1f), 80f)
        // At 14 touches learning has not started, so the velocity stays as it was.
        profile.totalTouches = 14
        engine.applyLearning(near, profile, 1000f, 1000f)
        assertEquals(Offset(1f, 1f), near.velocity)

        profile.totalTouches = 15
        engine.applyLearning(near, profile, 1000f, 1000f)
        engine.applyLearning(far, profile, 1000f, 1000f)
        // From the fifteenth touch on, near is pushed along x to velocity (6, 0), gains 0.01 fear
        // and turns SCARED. far, 100 px further right, keeps its velocity.
        assertEquals(Offset(6f, 0f), near.velocity)
        assertEquals(MibiExpression.SCARED, near.expression)
        assertEquals(0.01f, near.fear)
        assertEquals(Offset(1f, 1f), far.velocity)
    }
}
