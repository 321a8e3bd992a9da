/*
 * Gives the Robolectric tests a way into the running app. Players records the MediaPlayers the app
 * creates, startGame steps the clock past the intro, and gameEngine finds the live GameEngine by
 * reflection. That search walks every layout node from the compose root and reads the fields of
 * each node's modifiers and of their field values, two levels deep. It stops at the first
 * GameTouchHandler, then takes the first GameEngine among that handler's fields.
 */
package com.zennevik.mibis

import android.media.MediaPlayer
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import com.zennevik.mibis.game.GameEngine
import com.zennevik.mibis.presentation.game.GameTouchHandler
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

typealias MibisRule = AndroidComposeTestRule<*, MainActivity>

/** Describes every raw clip to Robolectric's MediaPlayer and keeps the players that the app creates. */
class Players {
    private val created = mutableListOf<MediaPlayer>()

    init {
        // Reads each static resource id in R.raw by reflection and registers media info for its
        // android.resource URI (1,000 ms duration, no preparation delay), so the app can play any
        // raw clip.
        R.raw::class.java.fields.forEach {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri(it.getInt(null))), ShadowMediaPlayer.MediaInfo(1_000, 0))
        }
        // The create listener is static to ShadowMediaPlayer, so a newer Players replaces it.
        // Players created before this constructor ran are not recorded.
        ShadowMediaPlayer.setCreateListener { player, _ -> created += player }
    }

    // Matches recorded players by the data source the app gave them, keeping creation order.
    fun of(clip: Int): List<MediaPlayer> = created.filter { shadowOf(it).dataSource == DataSource.toDataSource(uri(clip)) }

    private fun uri(clip: Int) = "android.resource://com.zennevik.mibis/$clip"
}

/** From the menu through the 6.2 s intro into the game, on the Compose main clock. */
fun MibisRule.startGame() {
    mainClock.autoAdvance = false
    onNodeWithText("JOGAR").performClick()
    // 6,400 ms covers the 6.2 s intro with 200 ms to spare.
    mainClock.advanceTimeBy(6_400)
}

/** The GameEngine that GameScreen created, reached through the touch layer's GameTouchHandler. */
fun MibisRule.gameEngine(): GameEngine {
    // This fails if the GameTouchHandler sits deeper than two field levels below a modifier.
    val handler = layoutNodes(onRoot().fetchSemanticsNode().layoutInfo)
        .flatMap { node -> node.getModifierInfo().asSequence().map { it.modifier } }
        .flatMap { modifier -> fieldValues(modifier).flatMap { fieldValues(it) } }
        .filterIsInstance<GameTouchHandler>()
        .firstOrNull() ?: error("the game screen hands its pointer input to no GameTouchHandler")
    return fieldValues(handler).filterIsInstance<GameEngine>().first()
}

private fun layoutNodes(node: LayoutInfo): Sequence<LayoutInfo> = sequence {
    yield(node)
    // Finds the children getter by its name prefix and recurses into each child, which visits
    // every parent before its children.
    val children = node.javaClass.methods.first { it.name.startsWith("getChildren") }.invoke(node) as List<*>
    children.forEach { yieldAll(layoutNodes(it as LayoutInfo)) }
}

/**
 * A null owner yields no values. Static fields and any field that refuses access are skipped.
 */
private fun fieldValues(owner: Any?): Sequence<Any?> = (owner?.javaClass?.declaredFields.orEmpty()).asSequence()
    .filter { !java.lang.reflect.Modifier.isStatic(it.modifiers) && it.trySetAccessible() }
    .map { it.get(owner) }
