/*
 * Checks HighScoreRepository against the SharedPreferences of the Robolectric application context.
 * The tests cover how register cleans names, and how load keeps the best five while skipping
 * malformed stored entries.
 */
package com.zennevik.mibis.game

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HighScoreRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun namesAreCleanedAndBlankOnesBecomeMibi() {
        // The name "  ana-maria_99 x " comes back as ANAMARIA99: symbols gone, upper-cased, and at
        // most ten characters. A name with nothing left, such as " !? ", becomes MIBI.
        HighScoreRepository.register(context, "  ana-maria_99 x ", 10)
        val entries = HighScoreRepository.register(context, " !? ", 20)
        // register returns the whole stored list, highest score first.
        assertEquals(listOf(HighScoreEntry("MIBI", 20), HighScoreEntry("ANAMARIA99", 10)), entries)
    }

    @Test
    fun theTopFiveAreKeptInOrderAndMalformedEntriesSkipped() {
        // BAD|x has no numeric score and ONLYNAME has no separator, so both are skipped. |40
        // survives with a blank name.
        context.getSharedPreferences("mibis_arcade_scores", Context.MODE_PRIVATE).edit()
            .putString("top_five", "BAD|x;|40;ONLYNAME").commit()
        // This gives six valid scores for five slots, so the lowest, 10, drops out.
        listOf(30L, 10L, 60L, 50L, 20L).forEach { HighScoreRepository.register(context, "P$it", it) }
        assertEquals(
            listOf(60L, 50L, 40L, 30L, 20L),
            HighScoreRepository.load(context).map { it.score }
        )
        // The blank-named 40 loads as MIBI.
        assertEquals("MIBI", HighScoreRepository.load(context)[2].name)
    }
}
