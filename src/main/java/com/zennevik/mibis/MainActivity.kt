/*
 * Hosts the Compose UI and cycles three screens with one remembered integer: menu (0) goes to
 * intro (1), intro goes to the game, and the game's callback returns to the menu.
 */
package com.zennevik.mibis

import android.media.AudioManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.zennevik.mibis.presentation.game.GameScreen
import com.zennevik.mibis.presentation.intro.IntroScreen
import com.zennevik.mibis.presentation.menu.MenuScreen
import com.zennevik.mibis.ui.theme.MibisTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Volume keys adjust the music stream while this activity is in front.
        volumeControlStream = AudioManager.STREAM_MUSIC
        setContent {
            MibisTheme {
                // Plain remember, not saved state, so recreating the activity restarts at the
                // menu.
                var screen by remember { mutableIntStateOf(0) }
                when (screen) {
                    0 -> MenuScreen { screen = 1 }
                    1 -> IntroScreen { screen = 2 }
                    else -> GameScreen { screen = 0 }
                }
            }
        }
    }
}
