/*
 * The colours of a snackbar and the layout values it is built from: its slots, the margins around
 * its action and icon, the room its shadow takes outside it, and its show and dismiss motion.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.spring
import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Immutable
class SnackbarColors(
    val containerColor: Color,
    val contentColor: Color,
    val actionContentColor: Color,
    val dismissActionContentColor: Color,
)

/** The layout ids of a snackbar's children. */
internal enum class SnackbarSlot { Message, Icon, Action, Dismiss }

internal val SnackbarActionEndMargin: Dp = 12.dp
internal val SnackbarActionSpacing: Dp = 8.dp
internal val SnackbarIconSpacing: Dp = 12.dp
internal val SnackbarIconVerticalMargin: Dp = 12.dp
internal val SnackbarVerticalTopMargin: Dp = 14.dp
internal val SnackbarVerticalActionSpacing: Dp = 8.dp
internal val SnackbarVerticalActionBottomMargin: Dp = 10.dp

/** How far the snackbar's shadow reaches past its edges. */
internal val SnackbarShadowOverflow: Dp = 16.dp

internal val SnackbarShowAnimationSpec: FiniteAnimationSpec<Float> = spring(0.8f, 380f)
internal val SnackbarDismissAnimationSpec: FiniteAnimationSpec<Float> = spring(1f, 380f)
