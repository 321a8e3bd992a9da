package com.zennevik.mibis.presentation.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennevik.mibis.game.GameEngine

// Game HUD (score, lives, sound and finish buttons) and a small card helper.

@Composable
private fun GameHud(
    engine: GameEngine,
    muted: Boolean,
    onToggleSound: () -> Unit,
    onFinish: () -> Unit
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column {
            Text(
                "SCORE",
                color = Color(0xFFFF4FD8),
                fontSize = 8.sp,
                fontWeight = FontWeight.Black
            )
            // Pads to at least eight digits, so a score of 1234 shows as "00001234". Longer scores
            // are shown in full and are not cut.
            Text(
                engine.score.toString().padStart(8, '0'),
                color = Color(0xFF48F6FF),
                fontSize = 16.sp,
                fontWeight = FontWeight.Black
            )
        }
        Spacer(Modifier.width(10.dp))
        Column {
            Text(
                "VIDAS",
                color = Color(0xFFFF4FD8),
                fontSize = 8.sp,
                fontWeight = FontWeight.Black
            )
            // One heart per life, so zero lives shows an empty line. The count must not be
            // negative, since String.repeat throws on a negative count.
            Text("♥".repeat(engine.lives), color = Color(0xFFFFEE71), fontSize = 9.sp, fontWeight = FontWeight.Bold)
        }
        // The weighted spacer takes up all leftover width. This keeps the score and lives on the
        // left and pushes both buttons to the right edge.
        Spacer(Modifier.weight(1f))
        Button(onClick = onToggleSound, contentPadding = PaddingValues(horizontal = 9.dp, vertical = 5.dp)) {
            // The label shows the current state, not the action. While muted it reads "SOM OFF".
            Text(if (muted) "SOM OFF" else "SOM ♫", fontSize = 9.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(6.dp))
           Button(
    onClick = onFinish,
    contentPadding = PaddingValues(horizontal = 9.dp, vertical = 5.dp)
) {

    Text(
        "Finalizar",
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold
    )

}
    }
}

@Composable
private fun HudCard(label: String, value: String, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(17.dp),
        color = Color(0xFF17151F).copy(alpha = 0.78f),
        shadowElevation = 5.dp
    ) {
        Column(
            Modifier.padding(horizontal = 11.dp, vertical = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text(label, color = Color(0xFFFF4FD8), fontSize = 8.sp, fontWeight = FontWeight.Black)
            // Limited to one line so the card's height stays fixed. A long value is clipped
            // instead of wrapping.
            Text(value, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Black, maxLines = 1)
        }
    }
}
