package com.zennevik.mibis.presentation.game

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennevik.mibis.game.GameEngine
import com.zennevik.mibis.game.HighScoreEntry
import com.zennevik.mibis.game.HighScoreRepository

@Composable
private fun GameScreenColumnContent(engine: GameEngine, playerName: MutableState<String>, highScores: MutableState<List<HighScoreEntry>>) {
    Column {
        // Pads the score to eight digits, so 1234 becomes "00001234". padStart never truncates, so
        // longer scores show in full.
        Text("SCORE ${engine.score.toString().padStart(8, '0')}", color = Color(0xFF48F6FF), fontSize = 22.sp, fontWeight = FontWeight.Black)
        Spacer(modifier = Modifier.height(12.dp))
        OutlinedTextField(
            value = playerName.value,
            // Player names are limited to 10 characters.
            onValueChange = { playerName.value = it.take(10) },
            label = { Text("ÍÑ ÁÑÕÄÌ") },
            singleLine = true
        )
        Spacer(modifier = Modifier.height(14.dp))
        Text("TOP FIVE", color = Color(0xFFFF4FD8), fontWeight = FontWeight.Black)
        // Always draws five rows. Indexes past the end of the list show "---" and "00000000"
        // instead.
        repeat(5) { index ->
            val entry = highScores.value.getOrNull(index)
            Row(modifier = Modifier.fillMaxWidth()) {
                // The weighted name takes the spare width, which pushes the score to the right
                // edge.
                Text("${index + 1}. ${entry?.name ?: "---"}", color = Color(0xFF48F6FF), modifier = Modifier.weight(1f))
                Text(entry?.score?.toString()?.padStart(8, '0') ?: "00000000", color = Color(0xFFFFEE71), fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
private fun FinishButton(context: Context, engine: GameEngine, onExit: () -> Unit, playerName: MutableState<String>, highScores: MutableState<List<HighScoreEntry>>) {
    // Registers the current score under the typed name and shows the list the repository returns.
    // This runs before onExit, so the score is saved before the screen is left.
    Button(onClick = {
        highScores.value = HighScoreRepository.register(context, playerName.value, engine.score)
        onExit()
    }) {
        Text("ÈÌÁÑÔÄÌÎÏÄ")
    }
}

@Composable
private fun ShowFinishButton(engine: GameEngine, showFinishDialog: MutableState<Boolean>) {
    // Only offered while the game is still running; closes the finish dialog.
    if (!engine.gameOver) {
        Button(
            onClick = { showFinishDialog.value = false }
        ) {
            Text("CONTINUAR EL JUEGO")
        }
    }
}
