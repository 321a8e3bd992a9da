/*
 * Wraps the app's composable content in a default MaterialTheme.
 */
package com.zennevik.mibis.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun MibisTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
