/*
 * Keeps the top five scores in private preferences as one string of name|score items joined by
 * ';', which register reads, extends, re-sorts, trims and rewrites.
 */
package com.zennevik.mibis.game

import android.content.Context

object HighScoreRepository {
    private const val PREFERENCES = "mibis_arcade_scores"
    private const val KEY = "top_five"

    fun load(context: Context): List<HighScoreEntry> {
        val prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY, "") ?: ""

        return raw
            .split(';')
            .mapNotNull { item ->
                val parts = item.split('|')
                // Items with no parseable score after '|' are dropped instead of failing the load.
                val score = parts.getOrNull(1)?.toLongOrNull() ?: return@mapNotNull null
                HighScoreEntry(
                    name = parts.firstOrNull().orEmpty().ifBlank { "MIBI" },
                    score = score
                )
            }
            .sortedByDescending { it.score }
            .take(5)
    }

    fun register(context: Context, playerName: String, score: Long): List<HighScoreEntry> {
        // Only letters, digits and spaces survive, so a name cannot contain the '|' or ';'
        // separators.
        val cleanName = playerName
            .trim()
            .uppercase()
            .filter { it.isLetterOrDigit() || it == ' ' }
            .take(10)
            .ifBlank { "MIBI" }

        // The stable sort ranks a new score below an equal stored one, so with five stored scores
        // of 500 or more a new 500 is dropped.
        val updated = (load(context) + HighScoreEntry(cleanName, score))
            .sortedByDescending { it.score }
            .take(5)

        val encoded = updated.joinToString(";") { "${it.name}|${it.score}" }
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, encoded)
            .apply()

        return updated
    }
}
