package com.zennevik.mibis.presentation.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennevik.mibis.game.GameEngine
import com.zennevik.mibis.game.HighScoreEntry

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
            // Always five slots: getOrNull yields null past the end, so a shorter list shows "---"
            // and "000000" placeholders, and entries beyond the fifth are never shown.
            for (index in 0 until 5) {
                val entry = highScores.getOrNull(index)
                // Equal weights give each of the five slots the same width, whatever the name
                // lengths.
                Column(Modifier.weight(1f)) {
                    Text(
                        "${index + 1}. ${entry?.name ?: "---"}",
                        color = Color(0xFF48F6FF),
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Zero-padded to six digits, so 420 shows as "000420"; padStart never
                    // truncates, so a seven-digit score shows in full and widens its column.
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
    Text(
        "COMBO ${engine.combo}  \u2022  x${engine.multiplier}",
        Modifier.padding(horizontal = 13.dp, vertical = 6.dp),
        color = Color(0xFF392A19),
        fontSize = 13.sp,
        fontWeight = FontWeight.Black
    )
}

@Composable
private fun GameHud(
    engine: GameEngine,
    muted: Boolean,
    onToggleSound: () -> Unit,
    onFinish: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 10.dp),
        shape = RoundedCornerShape(12.dp),
        color = Color(0xFF09051A).copy(alpha = 0.82f),
        shadowElevation = 4.dp
    ) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp)) {
            // Compact Top Row
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Metric(engine.life, Color.Red)
                Metric(engine.noteLabel, Color(0xFFFFBD00))
                Metric(engine.streakLabel, Color(0xFFFF4D00))
                // The weighted spacer takes all free width, pushing the score and buttons to the
                // right end, so SpaceBetween has no leftover space to spread.
                Spacer(Modifier.weight(1f))

                // Same six-digit padding as the high-score panel, e.g. 1234 shows as "001234".
                Text(
                    "${engine.score.toString().padStart(6, '0')}",
                    color = Color(0xFF00E5FF),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Black
                )

                Spacer(Modifier.width(8.dp))
                // The 40dp button keeps a larger touch area around the 20dp icon.
                IconButton(onClick = onToggleSound, Modifier.size(40.dp)) {
                    Icon(
                        if (muted) Icons.Default.VolumeUp else Icons.AutoMirrored.Filled.VolumeOff,
                        "Mute/Unmute",
                        tint = if (muted) Color.Gray else Color(0xFF00E5FF),
                        modifier = Modifier.size(20.dp)
                    )
                }
                Spacer(Modifier.width(4.dp))
                TextButton(onFinish) {
                    Text("NEXT", color = Color.Red, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
