/*
 * One scoreboard row: a display name and its score.
 */
package com.zennevik.mibis.game

data class HighScoreEntry(
    val name: String,
    val score: Long
)
