/*
 * A remembered danger position whose mutable strength starts at 1.
 */
package com.zennevik.mibis.game

import androidx.compose.ui.geometry.Offset

data class DangerMemory(val position: Offset, var strength: Float = 1f)
