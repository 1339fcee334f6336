/* Whether the current COUI colour scheme is a dark one. */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import io.github.dortalor.coui.kmp.theme.COUITheme

@Composable
internal fun isDarkScheme(): Boolean = COUITheme.colorScheme.isDark()
