/*
 * Wraps the given content in Material 3 using the library's default dark color scheme, with
 * nothing else overridden.
 */
package com.zalrolio.canada.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

@Composable
fun KtvTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = darkColorScheme(), content = content)
}
