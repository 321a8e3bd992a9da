/*
 * Draws a full-screen menu with a centred title, a subtitle and one wide button on a beige
 * background. The screen holds no state: pressing the button only calls the onPlay callback passed
 * in, so the caller decides what starting play does.
 */
package com.zennevik.mibis.presentation.menu

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MenuScreen(onPlay: () -> Unit) {
    // The Box fills the screen so the background colour covers all of it; the column overrides the
    // TopStart alignment by centring itself.
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xFFF5EBDD)),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.align(Alignment.Center).padding(32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(text = "MIBIS", color = Color(0xFF33291F), fontSize = 54.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(8.dp))
            Text(text = "Eles estão aprendendo.", color = Color(0xFF66584B), fontSize = 18.sp)
            Spacer(Modifier.height(60.dp))
            // fillMaxWidth takes the column's maximum width, so the button spans the screen minus
            // 32 dp padding on each side, and the column widens to match.
            Button(
                modifier = Modifier.fillMaxWidth().height(60.dp),
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF33291F)),
                onClick = onPlay
            ) { Text(text = "JOGAR", fontSize = 22.sp, fontWeight = FontWeight.Black) }
        }
    }
}
