/*
 * The popup host of the overlay components. PopupLayout shows its content while `show` holds true
 * and through the exit transition after, over a layer that dims the screen (dimAmount) or only
 * keeps touches from what lies beneath (fillAllScreen); a tap on that layer asks to dismiss when
 * onDismissRequest is given. With renderInRootScaffold it draws over the whole screen, in a view
 * added on top of the activity's content (same window, so Back and the keyboard reach it);
 * otherwise (or where there is no activity content to draw over, as inside a popup window) it draws
 * in place, filling its parent.
 */
package io.github.dortalor.coui.kmp.utils

import android.view.ViewGroup
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCompositionContext
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.zIndex
import io.github.dortalor.coui.kmp.effect.LocalMaterialBackdrop

object COUIPopupUtils {
    @Composable
    fun PopupLayout(
        show: MutableState<Boolean>,
        enter: EnterTransition = fadeIn(),
        exit: ExitTransition = fadeOut(),
        dimAmount: Boolean = true,
        fillAllScreen: Boolean = true,
        onDismissRequest: (() -> Unit)? = null,
        zIndex: Float? = null,
        renderInRootScaffold: Boolean = true,
        content: @Composable () -> Unit,
    ) {
        val visibleState = remember { MutableTransitionState(false) }
        visibleState.targetState = show.value
        // Gone once hidden and the exit transition has run out.
        if (!visibleState.currentState && !visibleState.targetState) return
        val layer = @Composable {
            Box(Modifier.fillMaxSize().then(if (zIndex != null) Modifier.zIndex(zIndex) else Modifier)) {
                if (dimAmount) {
                    AnimatedVisibility(visibleState, enter = fadeIn(), exit = fadeOut(), content = `ComposableSingletons$COUIPopupUtilsKt`.MaskedTouchBlocker)
                } else if (fillAllScreen) {
                    AnimatedVisibility(visibleState, content = `ComposableSingletons$COUIPopupUtilsKt`.TouchBlocker)
                }
                if (onDismissRequest != null) {
                    Box(Modifier.fillMaxSize().pointerInput(onDismissRequest) { detectTapGestures { onDismissRequest() } })
                }
                AnimatedVisibility(visibleState, enter = enter, exit = exit) { content() }
            }
        }
        val root = LocalView.current.rootView.findViewById<ViewGroup?>(android.R.id.content)
        if (renderInRootScaffold && root != null) RootOverlay(root, layer) else layer()
    }
}

/** Composes [content] in a view on top of the activity's content, as part of this composition. */
@Composable
private fun RootOverlay(root: ViewGroup, content: @Composable () -> Unit) {
    val parent = rememberCompositionContext()
    val latestContent = rememberUpdatedState(content)
    DisposableEffect(root, parent) {
        val overlay = ComposeView(root.context).apply {
            setParentCompositionContext(parent)
            setContent { latestContent.value() }
        }
        root.addView(overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        onDispose { root.removeView(overlay) }
    }
}

/**
 * Whether a popup drawn by this host would sit inside the screen's backdrop, which its own blur
 * would then record: so when it draws in place under a provided backdrop.
 */
@Composable
fun popupHostInsideBackdrop(renderInRootScaffold: Boolean): Boolean =
    !renderInRootScaffold && LocalMaterialBackdrop.current != null
