/*
 * Shows a modal loading dialog by passing window placement, colors, material and backdrop to
 * CouiDialogWindow, then laying out a centered column with a spinning arc and a one-line message.
 * An infinite transition drives a frame value from 0 to 76 over 1267 ms. On each draw, the
 * indicator maps that value to a two-phase arc that shrinks, then grows back, while it rotates.
 * The dialog can be dismissed only when a callback is supplied.
 */
package com.ralbevio.coui.dialog

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.lerp
import androidx.compose.ui.window.DialogProperties
import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.theme.CouiTheme

/**
 * 独立加载对话框：居中显示不确定进度的指示器和单行提示文本。
 * 仅在提供 onDismissRequest 时才允许通过返回键或点击外部关闭。
 */
@Composable
public fun LoadingDialog(
    modifier: Modifier = Modifier,
    visible: Boolean,
    message: String,
    onDismissRequest: (() -> Unit)? = null,
    dark: Boolean = CouiTheme.isDark,
    colors: CouiDialogColors = CouiDialogDefaults.themeColors(dark = dark),
    material: CouiDialogMaterial? = null,
    backdrop: CouiBackdrop? = null,
    dismissOnClickOutside: Boolean = false,
    themeTint: Color = CouiTheme.materialTintFor(dark),
) {
    // Throws IllegalArgumentException for empty or whitespace-only messages, and checks again on
    // every recomposition.
    require(message.isNotBlank()) { "加载提示不能为空" }
    // Substitutes a no-op for a missing callback, since the window takes a non-null one.
    // Back-press and outside-click dismissal are both turned off in that case, and outside clicks
    // also need the explicit flag.
    CouiDialogWindow(
        visible = visible,
        modifier = modifier,
        onDismissRequest = onDismissRequest ?: {},
        colors = colors,
        dark = dark,
        placement = CouiDialogPlacement.Center,
        properties = DialogProperties(
            dismissOnBackPress = onDismissRequest != null,
            dismissOnClickOutside = dismissOnClickOutside && onDismissRequest != null,
            usePlatformDefaultWidth = false,
        ),
        material = material,
        backdrop = backdrop,
        themeTint = themeTint,
        maxWidth = LoadingDialogDefaults.windowWidth,
        horizontalMargin = 0.dp,
    ) {
        // widthIn(max) before fillMaxWidth lets the column take the full width up to contentWidth,
        // and heightIn keeps short messages from collapsing the dialog.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .widthIn(max = LoadingDialogDefaults.contentWidth)
                .fillMaxWidth()
                .heightIn(min = LoadingDialogDefaults.minHeight)
                .padding(
                    horizontal = LoadingDialogDefaults.horizontalPadding,
                    vertical = LoadingDialogDefaults.verticalPadding,
                )
                .semantics(mergeDescendants = true) {
                    // Merges the indicator and text into one accessibility node that reports
                    // indeterminate progress. The polite live region announces message changes
                    // without interrupting.
                    progressBarRangeInfo = ProgressBarRangeInfo.Indeterminate
                    liveRegion = LiveRegionMode.Polite
                },
            verticalArrangement = Arrangement.spacedBy(
                space = LoadingDialogDefaults.spacing,
                alignment = Alignment.CenterVertically,
            ),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The indicator color comes only from the dark flag: white when dark, black otherwise.
            // The colors parameter does not affect it.
            LoadingIndicator(dark = dark)
            BasicText(
                text = message,
                style = rememberDialogTextStyle(DialogTextKind.Loading).copy(
                    color = colors.message,
                    textAlign = TextAlign.Center,
                ),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun LoadingIndicator(
    dark: Boolean,
) {
    // Remembering the transition keeps the animation running across recompositions instead of
    // restarting.
    val infiniteTransition = rememberInfiniteTransition(label = "LoadingDialog")
    // Animates over 76 frames; the last frame is clamped to 75 so the loop restarts seamlessly.
    val frameFraction by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 76f,
        animationSpec = infiniteRepeatable(
            tween(durationMillis = LoadingDialogDefaults.durationMillis, easing = LinearEasing),
        ),
        label = "Frame",
    )
    val color = if (dark) Color.White else Color.Black

    // Reading frameFraction inside the draw lambda means each frame redraws the canvas without
    // recomposing the column.
    Canvas(modifier = Modifier.size(LoadingDialogDefaults.indicatorSize)) {
        val progress = frameFraction.coerceAtMost(LoadingDialogDefaults.lastKeyframe)
        val trimFraction: Float
        val trimOffsetDegrees: Float
        // Frames 0 to 37 shrink the visible arc and frames 37 to 75 grow it back. Both phases give
        // a trim of 0.86 and an offset of -41 at frame 37, so the arc does not jump there.
        if (progress <= LoadingDialogDefaults.shortestArcKeyframe) {
            val iterationProgress = progress / LoadingDialogDefaults.shortestArcKeyframe
            trimFraction = lerp(
                0.24f,
                0.86f,
                LoadingDialogDefaults.trimFirst.transform(iterationProgress),
            )
            trimOffsetDegrees = lerp(-90f, -41f, iterationProgress)
        } else {
            // The second phase spans 38 frames against the first phase's 37, so it runs slightly
            // slower.
            val iterationProgress = (progress - LoadingDialogDefaults.shortestArcKeyframe) / 38f
            trimFraction = lerp(
                0.86f,
                0.24f,
                LoadingDialogDefaults.trimSecond.transform(iterationProgress),
            )
            trimOffsetDegrees = lerp(-41f, 270f, iterationProgress)
        }

        // One full turn per cycle. At frame 0 the start angle is 90 - 90 + 86.4 = 86.4. At frame
        // 75 it is 450 + 270 + 86.4 = 806.4, which is exactly 720 more, so the loop wraps at the
        // same angle.
        val stableRotation = lerp(90f, 450f, progress / LoadingDialogDefaults.lastKeyframe)
        // The two factors add to 1. A stroke centered on a circle of diameter 0.9285714 × min with
        // width 0.0714286 × min has its outer edge exactly at the canvas edge.
        val drawZoneSize = size.minDimension * 0.9285714f
        val strokeWidth = size.minDimension * 0.071428575f
        // Sweep is the unhidden share of the circle: trim 0.24 gives 273.6°, and trim 0.86 gives
        // 50.4°.
        drawArc(
            color = color,
            startAngle = stableRotation + trimOffsetDegrees + trimFraction * 360f,
            sweepAngle = (1f - trimFraction) * 360f,
            useCenter = false,
            topLeft = center - Offset(drawZoneSize / 2f, drawZoneSize / 2f),
            size = Size(drawZoneSize, drawZoneSize),
            alpha = 0.84705883f,
            style = Stroke(width = strokeWidth),
        )
    }
}
