/*
 * Draws a notification badge in Compose: either a filled dot, or a capsule holding a label or a
 * three-dot ellipsis. It also places such a badge on the top-end corner of other content. Both
 * Badge overloads reduce their input to a target width and an ellipsis flag. They pass these to
 * CapsuleBadge, or to DotBadge for a non-positive count, inside BadgeScaleVisibility, which
 * supplies a scale modifier for showing and hiding. CapsuleBadge animates toward the target width
 * and crossfades between label and ellipsis, so a changing count animates rather than jumps.
 * BadgeBox is a separate layout that reserves overhang space for whatever badge it is given.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.offset
import io.github.dortalor.coui.kmp.squircle.LegacySquircleShape
import kotlin.math.PI
import kotlin.math.cos

// ---------------------------------------------------------------------------
//  Public API
// ---------------------------------------------------------------------------

/**
 * 角标，显示一个小圆点或数字胶囊，用于提示新内容或未读数量。
 *
 * - [count] 为 0 或负数时显示为小圆点。
 * - [count] 为正数（例如 3）时显示数字胶囊；达到 1000 时中央显示省略号。
 *
 * 小圆点的大小由 [dotDiameter] 控制，胶囊高度由 [height] 控制，宽度随位数变化。
 */
@Composable
fun Badge(
    modifier: Modifier = Modifier,
    count: Int = 0,
    visible: Boolean = true,
    stroke: Boolean = false,
    colors: BadgeColors = BadgeDefaults.badgeColors(),
    dotDiameter: Dp = BadgeDefaults.dotDiameter,
    height: Dp = BadgeDefaults.height,
    navigation: Boolean = false,
) {
    // The width is chosen before branching: a dot ignores it, and a capsule animates toward it.
    // Example: count 42 without navigation gives mediumWidth, or height if that is larger.
    val targetWidth = if (navigation) naviBadgeWidth(count) else badgeWidth(count, height)
    BadgeScaleVisibility(visible) { scaleModifier ->
        if (count <= 0) {
            // Zero and negative counts both land here, so a negative count never shows a number.
            DotBadge(
                stroke = stroke,
                colors = colors,
                dotDiameter = dotDiameter,
                modifier = modifier.then(scaleModifier),
            )
        } else {
            // Counts from 1000 up are still passed as text, but the ellipsis flag makes the
            // crossfade show dots instead. Example: 1500 gives the ellipsis at mediumWidth.
            CapsuleBadge(
                label = count.toString(),
                ellipsis = count >= OverflowCount,
                targetWidth = targetWidth,
                stroke = stroke,
                colors = colors,
                height = height,
                modifier = modifier.then(scaleModifier),
            )
        }
    }
}

/**
 * 文本角标重载。[text] 是纯数字（例如 "1" / "01" / "100"）时按整数显示，宽度
 * 随位数变化；整数达到 1000 时中央显示省略号。
 *
 * [text] 非纯数字（例如 "A"、"New"）时按文本测量宽度分档：
 * - 窄于 "10" 的测量宽度时展示小号胶囊
 * - 窄于 "100" 的测量宽度时展示中号胶囊
 * - 窄于 "1000" 的测量宽度时展示大号胶囊
 * - 否则中央显示省略号
 *
 * [text] 为空字符串时显示最小宽度的空胶囊。
 */
@Composable
fun Badge(
    text: String,
    modifier: Modifier = Modifier,
    visible: Boolean = true,
    stroke: Boolean = false,
    colors: BadgeColors = BadgeDefaults.badgeColors(),
    height: Dp = BadgeDefaults.height,
    navigation: Boolean = false,
) {
    // [text] 纯数字时按整数走数字路径；否则按文本测量宽度分档。
    val count = remember(text) {
        // Only an all-digit string takes the number path, and the label keeps its own spelling.
        // "007" parses to 7, so it gets single-digit width while still showing "007". A digit
        // string too long for Int, such as "99999999999", makes toIntOrNull return null, so it
        // falls to the measured-text path.
        if (text.isNotEmpty() && text.all(Char::isDigit)) text.toIntOrNull() else null
    }

    val density = LocalDensity.current
    // TextStyle compares by value, so the fresh instance built on each recomposition does not
    // invalidate the remember key below.
    val labelStyle = TextStyle(
        fontSize = with(density) { BadgeDefaults.textSize.toSp() },
        fontWeight = FontWeight.Medium,
    )
    val textMeasurer = rememberTextMeasurer()

    // 档位：-1=数字路径或空文本，0=小，1=中，2=大，3=省略号；以 "10" / "100" / "1000" 的测量宽度为分界。
    val tier = remember(text, count, labelStyle, textMeasurer) {
        if (count == null && text.isNotEmpty()) {
            // Pixel widths are compared against reference strings in the same style, so the tier
            // follows the real font rather than the character count. A wide single letter can land
            // in a higher tier than a narrow two-letter word.
            val textContentWidthPx = textMeasurer.measure(text = text, style = labelStyle).size.width
            when {
                textContentWidthPx < textMeasurer.measure(text = "10", style = labelStyle).size.width -> 0
                textContentWidthPx < textMeasurer.measure(text = "100", style = labelStyle).size.width -> 1
                textContentWidthPx < textMeasurer.measure(text = "1000", style = labelStyle).size.width -> 2
                else -> 3
            }
        } else {
            -1
        }
    }

    // 数字路径：宽度随位数变化，整数达到 1000 时显示省略号。
    val digitTargetWidth = if (count != null) {
        if (navigation) naviBadgeWidth(count) else badgeWidth(count, height)
    } else {
        null
    }
    // On the text path, only tier 3 shows the ellipsis.
    val ellipsis = if (count != null) count >= OverflowCount else tier == 3
    val textTargetWidth = when {
        // digitTargetWidth is set whenever count is non-null, so the assertion holds on this
        // branch.
        count != null -> digitTargetWidth!!
        // Empty text reuses the count-zero width, the smallest capsule: max(smallWidth, height),
        // or naviSmallWidth under navigation.
        text.isEmpty() -> if (navigation) naviBadgeWidth(0) else badgeWidth(0, height)
        // Navigation widths are not raised to height, and tiers 2 and 3 share mediumWidth.
        navigation -> when (tier) {
            0 -> BadgeDefaults.naviSmallWidth
            1 -> BadgeDefaults.smallWidth
            else -> BadgeDefaults.mediumWidth
        }
        else -> when (tier) {
            // 各档宽度不小于 [height]；省略号档取中号宽度。
            0 -> maxOf(BadgeDefaults.smallWidth, height)
            2 -> maxOf(BadgeDefaults.largeWidth, height)
            else -> maxOf(BadgeDefaults.mediumWidth, height)
        }
    }

    // Unlike the count overload, this one always draws a capsule, even for empty text.
    BadgeScaleVisibility(visible) { scaleModifier ->
        CapsuleBadge(
            label = text,
            ellipsis = ellipsis,
            targetWidth = textTargetWidth,
            stroke = stroke,
            colors = colors,
            height = height,
            modifier = modifier.then(scaleModifier),
        )
    }
}

/**
 * 角标盒——类比 `Box`，但只放两个子项：

 * - [content]：主内容（任意 Composable）
 * - [badge]：角标组件（推荐使用 [Badge]）

 * 内容按扣除 [overhang] 后的约束测量，整体尺寸为内容尺寸加上 [overhang]；内容向下
 * 偏移 [overhang] 放置，角标放在右上角。放置使用 placeRelative，RTL 布局下随之镜像。

 * @param overhang 角标从内容边缘突出的距离；为负时角标向内缩进。
 */
@Composable
fun BadgeBox(
    badge: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    overhang: Dp = BadgeDefaults.dotOverhang,
    content: @Composable () -> Unit,
) {
    // Keyed on overhang because the policy captures it, so it is rebuilt only when overhang
    // changes.
    val measurePolicy = remember(overhang) {
        MeasurePolicy { measurables, constraints ->
            val extraPx = overhang.roundToPx().coerceAtLeast(0)
            val negativeOffsetPx = (-overhang.roundToPx()).coerceAtLeast(0)
            // Both min and max shrink by extraPx, so the content plus the overhang still fits the
            // incoming constraints; offset never lets a bound go below zero.
            val shrunk = constraints.offset(-extraPx, -extraPx)
            // Index 0 is the content and index 1 the badge, matching the order of the two Boxes in
            // the Layout below; reordering those Boxes swaps the roles.
            val contentPlaceable = measurables[0].measure(shrunk)
            // 角标不受最小尺寸约束。
            val badgePlaceable = measurables[1].measure(constraints.copy(minWidth = 0, minHeight = 0))
            // Example with extraPx 8: a 100x40 content gives a 108x48 box. The content sits at (0,
            // 8) and a 20px-wide badge at (88, 0), overlapping the content's top-end corner.
            val width = constraints.constrainWidth(contentPlaceable.width + extraPx)
            val height = constraints.constrainHeight(contentPlaceable.height + extraPx)
            layout(width, height) {
                // 内容下移 overhang，角标贴右上角放置。
                contentPlaceable.placeRelative(0, extraPx)
                // With a negative overhang of 8px, the box equals the content size and the badge
                // sits at (width - badgeWidth - 8, 8), inside the content.
                badgePlaceable.placeRelative(
                    x = width - badgePlaceable.width - negativeOffsetPx,
                    y = negativeOffsetPx,
                )
            }
        }
    }

    Layout(
        modifier = modifier,
        measurePolicy = measurePolicy,
        content = {
            Box(contentAlignment = Alignment.TopStart) { content() }
            Box(contentAlignment = Alignment.TopStart) { badge() }
        },
    )
}

// ---------------------------------------------------------------------------
//  Internals
// ---------------------------------------------------------------------------

private const val OverflowCount = 1000
/**
 * Duration of capsule width changes; the scale animation takes its duration from BadgeDefaults but
 * reuses WidthAnimEasing.
 */
private const val WidthAnimDurationMillis = 517
/**
 * Duration of the label/ellipsis crossfade. It is paced by CountFadeEasing, which maps 0, 0.5 and
 * 1 to 0, 0.5 and 1, with slow starts and ends.
 */
private const val CountFadeDurationMillis = 150

// 宽度动画与缩放动画共用的缓动曲线。
private val WidthAnimEasing = CubicBezierEasing(0.3f, 0f, 0.1f, 1f)

/**
 * 数字与省略号切换时淡入淡出使用的余弦缓动：cos((t + 1)π) / 2 + 0.5。
 */
val CountFadeEasing = Easing { fraction ->
    (cos((fraction + 1f) * PI) / 2.0 + 0.5).toFloat()
}

/** 按 [visible] 缩放显示/隐藏角标；完全隐藏后不再组合内容。 */
@Composable
private fun BadgeScaleVisibility(
    visible: Boolean,
    content: @Composable (scaleLayer: Modifier) -> Unit,
) {
    // The State object is kept, not just its value, so the layer block below can read the current
    // scale.
    val scaleState = animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(
            durationMillis = BadgeDefaults.scaleAnimDurationMillis,
            easing = WidthAnimEasing,
        ),
        label = "badgeScale",
    )
    // Content stays composed while it shrinks out. It leaves composition only once it is hidden
    // and the scale has reached 0; showing it again starts from scale 0.
    if (visible || scaleState.value != 0f) {
        // At full scale no graphics layer is added.
        val layer = if (scaleState.value == 1f) {
            Modifier
        } else {
            // Remembered per state object, so the same block instance is reused across
            // recompositions during the animation.
            val layerBlock: GraphicsLayerScope.() -> Unit = remember(scaleState) {
                {
                    scaleX = scaleState.value
                    scaleY = scaleState.value
                }
            }
            Modifier.graphicsLayer(layerBlock)
        }
        content(layer)
    }
}

/** 圆点角标；[stroke] 为 true 时外圈绘制描边色。 */
@Composable
private fun DotBadge(
    stroke: Boolean,
    colors: BadgeColors,
    dotDiameter: Dp,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .size(dotDiameter)
            .drawBehind {
                // Uses the smaller side, so a non-square size still yields a round dot.
                val r = size.minDimension / 2f
                if (stroke) {
                    // The stroke is a full circle in the stroke color, covered by a fill circle
                    // that is smaller by strokeWidth, which leaves a ring of that width.
                    drawCircle(color = colors.strokeColor, radius = r)
                    drawCircle(
                        color = colors.containerColor,
                        radius = r - BadgeDefaults.strokeWidth.toPx(),
                    )
                } else {
                    drawCircle(color = colors.containerColor, radius = r)
                }
            },
    )
}

/** 胶囊角标：显示文字或省略号，宽度带动画。 */
@Composable
private fun CapsuleBadge(
    label: String,
    ellipsis: Boolean,
    targetWidth: Dp,
    stroke: Boolean,
    colors: BadgeColors,
    height: Dp,
    modifier: Modifier = Modifier,
) {
    // Every width change animates from the current width, including a digit-count change such as 9
    // to 10.
    val animatedWidth by animateDpAsState(
        targetValue = targetWidth,
        animationSpec = tween(
            durationMillis = WidthAnimDurationMillis,
            easing = WidthAnimEasing,
        ),
        label = "badgeWidth",
    )
    // 圆角半径取宽、高较小者的一半。
    val cornerRadius = minOf(animatedWidth, height) / 2f

    // The padding insets the inner fill by strokeWidth on every side, so its corner radius is
    // reduced by the same amount to keep the ring even.
    val capsuleShape: Modifier = if (stroke) {
        // 描边层吃掉 strokeWidth 作为环宽，内侧用更小圆角填充。
        Modifier
            .background(colors.strokeColor, LegacySquircleShape(cornerRadius))
            .padding(BadgeDefaults.strokeWidth)
            .background(colors.containerColor, LegacySquircleShape(cornerRadius - BadgeDefaults.strokeWidth))
    } else {
        Modifier.background(colors.containerColor, LegacySquircleShape(cornerRadius))
    }

    // Converted through the density like labelStyle in the text overload, so font scaling does not
    // change the label's dp size.
    val textSizePx = with(LocalDensity.current) { BadgeDefaults.textSize.toSp() }
    // 显示省略号时目标状态为 null；文字与省略号之间淡入淡出切换。
    Box(
        modifier = modifier.size(animatedWidth, height).then(capsuleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The label string itself is the crossfade state, so a change from "5" to "6" also fades,
        // not only the switch to the ellipsis.
        Crossfade(
            targetState = if (ellipsis) null else label,
            // 占满胶囊，使淡入淡出的内容居中。
            modifier = Modifier.matchParentSize(),
            animationSpec = tween(
                durationMillis = CountFadeDurationMillis,
                easing = CountFadeEasing,
            ),
            label = "badgeCount",
        ) { target ->
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                if (target != null) {
                    Text(
                        text = target,
                        color = colors.contentColor,
                        fontSize = textSizePx,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                    )
                } else {
                    BadgeEllipsis(color = colors.contentColor)
                }
            }
        }
    }
}

/** 三个横向排列的圆点组成的省略号。 */
@Composable
private fun BadgeEllipsis(color: Color) {
    val dotDiameter = BadgeDefaults.ellipsisDotDiameter
    val spacing = BadgeDefaults.ellipsisSpacing

    // The Canvas width is three diameters plus two gaps.
    Canvas(modifier = Modifier.size(width = dotDiameter * 3 + spacing * 2, height = dotDiameter)) {
        // 圆点直径与 Canvas 高度相同，纵向居中。
        val centerY = size.height / 2f
        val radius = size.height / 2f
        // step is the distance between dot centers. With diameter d and spacing s, the centers
        // fall at d/2, d/2+d+s and d/2+2(d+s), so the last dot's right edge is 3d+2s, exactly the
        // Canvas width.
        val step = dotDiameter.toPx() + spacing.toPx()

        drawCircle(
            color = color,
            radius = radius,
            center = Offset(radius, centerY),
        )
        drawCircle(
            color = color,
            radius = radius,
            center = Offset(radius + step, centerY),
        )
        drawCircle(
            color = color,
            radius = radius,
            center = Offset(radius + step * 2f, centerY),
        )
    }
}

/** 数字胶囊宽度：按位数分档，且不小于 [height]。 */
private fun badgeWidth(count: Int, height: Dp): Dp {
    // Example: 7 gives smallWidth, 42 mediumWidth, 999 largeWidth, and 1000 mediumWidth for the
    // ellipsis. Negative counts fall in the first branch.
    val base = when {
        count < 10 -> BadgeDefaults.smallWidth
        count < 100 -> BadgeDefaults.mediumWidth
        count < OverflowCount -> BadgeDefaults.largeWidth
        // 1000 及以上显示省略号，取中号宽度。
        else -> BadgeDefaults.mediumWidth
    }
    // Raising the width to height means CapsuleBadge's radius, min(width, height)/2, always equals
    // height/2 for these widths.
    return if (base > height) base else height
}

/** 导航角标宽度：1 位用 naviSmallWidth，2 位用 smallWidth，其余用 mediumWidth。 */
private fun naviBadgeWidth(count: Int): Dp = when {
    // Unlike badgeWidth, there is no lower bound at height here. Zero and negative counts take
    // naviSmallWidth, and counts of 1000 or more share mediumWidth with 100 to 999.
    count < 10 -> BadgeDefaults.naviSmallWidth
    count < 100 -> BadgeDefaults.smallWidth
    else -> BadgeDefaults.mediumWidth
}
