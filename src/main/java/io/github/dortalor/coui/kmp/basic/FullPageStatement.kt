/*
 * Lays out a full-page statement screen with a centered title, a scrollable body and one or two
 * action buttons, choosing its layout from the window size. FullPageStatement reads the window
 * size, derives a landscape flag, a short-window flag and a title height cap, and uses them to
 * pick paddings and the button arrangement. The title and the body each scroll with their own
 * ScrollState. Each passes that state to verticalFadingEdges, so its fade mask follows its scroll
 * position. StatementButton holds the Button styling shared by the primary button and the
 * landscape secondary button.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * 全面屏陈述页面。
 *
 * 该组件负责呈现标题、可滚动的正文、主要按钮与可选的次级按钮。
 * 在小屏横向窗口中会切换为水平按钮布局，窗口高度较小时会调整按钮、标题间距，并通过 [verticalFadingEdges] 在滚动时显示渐隐边框。
 *
 * @param title 页面标题文本。
 * @param content 位于 [FullPageStatement] 主体的正文内容，支持 [AnnotatedString] 以展示富文本。
 * @param primaryButtonText 主按钮文案。
 * @param onPrimaryButtonClick 主按钮点击回调。
 * @param modifier 应用于根布局的修饰符。
 * @param secondaryButtonText 次级按钮文案，传入 `null` 表示不显示。
 * @param onSecondaryButtonClick 次级按钮点击回调，可选。
 * @param primaryButtonWidth 主按钮宽度，未设置时按照 [FullPageStatementDefaults.primaryButtonWidth] 计算。
 * @param statementMaxHeight 正文区域最大高度，避免内容过多时撑满屏幕。
 * @param colors 页面用到的颜色集合，默认为 [FullPageStatementDefaults.fullPageStatementColors]。
 * @param primaryButtonColors 主按钮颜色集合，默认为 [ButtonDefaults.buttonColorsPrimary]。
 * @param contentPadding 正文的内边距，默认为 [FullPageStatementDefaults.ContentPadding]。
 * @param scrollState 控制正文滚动的状态，默认使用 [rememberScrollState]。
 */
@Composable
fun FullPageStatement(
    title: String,
    content: AnnotatedString,
    primaryButtonText: String,
    onPrimaryButtonClick: () -> Unit,
    modifier: Modifier = Modifier,
    secondaryButtonText: String? = null,
    onSecondaryButtonClick: (() -> Unit)? = null,
    primaryButtonWidth: Dp? = null,
    statementMaxHeight: Dp = FullPageStatementDefaults.StatementMaxHeight,
    colors: FullPageStatementColors = FullPageStatementDefaults.fullPageStatementColors(),
    primaryButtonColors: ButtonColors = ButtonDefaults.buttonColorsPrimary(),
    contentPadding: PaddingValues = FullPageStatementDefaults.ContentPadding,
    scrollState: ScrollState = rememberScrollState(),
) {
    // The window container size is used, not this composable's own bounds, so the layout flags
    // depend on the whole window even when the modifier constrains the root.
    val windowInfo = LocalWindowInfo.current
    val windowSize = windowInfo.containerDpSize
    // Both conditions must hold. For example, a 360 x 700 portrait window never qualifies because
    // width is not greater than height. A 700 x 360 window qualifies only if its smaller side,
    // 360, is below smallLandSmallestWidth.
    val isLandscape =
        minOf(windowSize.width, windowSize.height) < FullPageStatementDefaults.SmallLandSmallestWidth && windowSize.width > windowSize.height
    // This flag only swaps title margins and primary-button margins for their short variants; it
    // does not change which button layout is used.
    val isShortWindow = windowSize.height < FullPageStatementDefaults.ShortWindowHeight
    // The cap scales with window height and is applied to the title box, so a long title scrolls
    // inside that cap instead of pushing the body and buttons down.
    val titleMaxHeight = FullPageStatementDefaults.titleMaxHeight(windowSize.height)

    // 創建標題的獨立 ScrollState
    val titleScrollState = rememberScrollState()

    // Children stack in a fixed order: title, body, buttons. The body's weight only limits its
    // height when the caller's modifier gives this Column a bounded height.
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        // --- 標題 ---
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    top = if (isShortWindow) FullPageStatementDefaults.TitleMarginShort else FullPageStatementDefaults.TitleMarginTop,
                    start = FullPageStatementDefaults.TitleMarginHorizontal,
                    end = FullPageStatementDefaults.TitleMarginHorizontal,
                    bottom = if (isShortWindow) FullPageStatementDefaults.TitleMarginShort  else FullPageStatementDefaults.TitleMarginBottom
                )
                // 這裡限制標題的最大高度，超過則啟用內部滾動
                .heightIn(max = titleMaxHeight)
                .verticalFadingEdges(titleScrollState, FullPageStatementDefaults.ScrollFadeLength)
                .verticalScroll(titleScrollState)
        ) {
            // The font size comes from headlineXS, but no style is passed, so the other text
            // attributes come from Text's defaults.
            Text(
                modifier = Modifier.fillMaxWidth(),
                text = title,
                color = colors.titleColor,
                fontSize = COUITheme.textStyles.headlineXS.fontSize,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )
        }

        // --- 說明文本 ---
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f, fill = false)
                .heightIn(max = statementMaxHeight)
                .verticalFadingEdges(scrollState, FullPageStatementDefaults.ScrollFadeLength)
                .verticalScroll(scrollState)
        ) {
            // The padding is applied inside the scrolling box, so it scrolls with the text and is
            // not part of the faded viewport edges.
            Text(
                text = content,
                modifier = Modifier
                .fillMaxWidth()
                .padding(contentPadding),
                color = colors.contentColor,
                style = COUITheme.textStyles.bodyS
            )
        }

        // --- 按鈕佈局邏輯 ---
        if (isLandscape) {
            // 小屏橫向 -> 水平佈局
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = FullPageStatementDefaults.LandButtonMarginHorizontal,
                        end = FullPageStatementDefaults.LandButtonMarginHorizontal,
                        top = FullPageStatementDefaults.LandButtonMarginTop,
                        bottom = FullPageStatementDefaults.LandButtonMarginBottom
                    ),
                horizontalArrangement = Arrangement.spacedBy(FullPageStatementDefaults.LandButtonSpacing),
                verticalAlignment = Alignment.Top
            ) {
                // The secondary button is placed first so it sits at the start and the primary
                // button at the end. When it is omitted, the primary button alone takes the full
                // row width.
                if (secondaryButtonText != null) {
                    // A null onSecondaryButtonClick makes the click a no-op while the button stays
                    // shown, because the text alone decides whether it appears.
                    StatementButton(
                        modifier = Modifier
                            .weight(1f)
                            .height(FullPageStatementDefaults.LandButtonHeight),
                        text = secondaryButtonText,
                        onClick = { onSecondaryButtonClick?.invoke() },
                        colors = ButtonDefaults.buttonColors()
                    )
                }
                // Both landscape buttons get weight(1f) and the same fixed height, so they split
                // the row equally. With a two-line label, the height stays fixed and the text
                // ellipsizes.
                StatementButton(
                    modifier = Modifier
                        .weight(1f)
                        .height(FullPageStatementDefaults.LandButtonHeight),
                    text = primaryButtonText,
                    onClick = onPrimaryButtonClick,
                    colors = primaryButtonColors
                )
            }
        } else {
            // 其他情況 -> 垂直佈局
            BoxWithConstraints(
                modifier = Modifier.fillMaxWidth()
            ) {
                // maxWidth is the width BoxWithConstraints receives from the root Column. An
                // explicit primaryButtonWidth always wins over the value derived from it.
                val buttonWidth = primaryButtonWidth ?: FullPageStatementDefaults.primaryButtonWidth(maxWidth)
                // Horizontal centering is what centers the fixed-width primary button and the
                // secondary text, since neither fills the width.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Short windows use the short top and bottom margins so the button column
                    // takes less height.
                    StatementButton(
                        modifier = Modifier
                            .padding(
                                top = if(isShortWindow) FullPageStatementDefaults.PrimaryButtonMarginTopShort  else FullPageStatementDefaults.PrimaryButtonMarginTop,
                                bottom = if(isShortWindow) FullPageStatementDefaults.PrimaryButtonMarginBottomShort else FullPageStatementDefaults.PrimaryButtonMarginBottom
                            )
                            .width(buttonWidth),
                        text = primaryButtonText,
                        onClick = onPrimaryButtonClick,
                        colors = primaryButtonColors
                    )
                    // In this vertical layout the secondary action is plain clickable text rather
                    // than a Button. It uses colors.secondaryButtonColor and ignores
                    // primaryButtonColors.
                    if (secondaryButtonText != null) {
                        // Role.Button keeps it announced as a button for accessibility. The
                        // remembered MutableInteractionSource is needed because indication is
                        // turned off.
                        Text(
                            // 取消次級按鈕的點擊水波紋效果
                            modifier = Modifier
                            .padding(bottom = FullPageStatementDefaults.SecondaryButtonMarginBottom)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null, // 禁用水波紋
                                role = Role.Button,
                                onClick = { onSecondaryButtonClick?.invoke() }
                            ),
                            text = secondaryButtonText,
                            color = colors.secondaryButtonColor,
                            fontSize = COUITheme.textStyles.headlineXS.fontSize,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shared button body used by both layouts; the caller's modifier controls size and padding.
 */
@Composable
private fun StatementButton(
    text: String,
    onClick: () -> Unit,
    colors: ButtonColors,
    modifier: Modifier = Modifier,
) {
    Button(
        modifier = modifier,
        onClick = onClick,
        colors = colors,
    ) {
        // Labels are capped at two lines with ellipsis, so long text cannot grow the button beyond
        // its content height, or beyond the fixed height in landscape.
        Text(
            text = text,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = COUITheme.textStyles.buttonL
        )
    }
}

/**
 * 按滾動位置在可滾動區域的頂部與底部繪製透明度漸變的邊緣。
 *
 * @param scrollState 目標容器的滾動狀態。
 * @param fadeLength 漸變長度，最多為區域高度的一半，不大於 0 時不會繪製。
 * @return 可直接作為 [Modifier] 應用於 Composable 的實例。
 */
fun Modifier.verticalFadingEdges(
    scrollState: ScrollState,
    fadeLength: Dp
): Modifier = this
    .graphicsLayer {
        // DstIn blending must act only on this node's own pixels. Offscreen compositing gives it a
        // separate layer; without it, the mask would also erase whatever was drawn behind the
        // node.
        compositingStrategy = CompositingStrategy.Offscreen
    }
    .drawWithContent {
        // Content is drawn first because the DstIn rectangles below act as masks on already drawn
        // pixels. Black keeps a pixel and transparent removes it.
        drawContent()

        // 將 fadeLength 轉為像素，如果長度無效或內容不可滾動，則不處理
        val fadeLengthPx = fadeLength.toPx().coerceAtMost(size.height / 2f)
        // size.height is the viewport height because this modifier sits before verticalScroll. For
        // example, a 24dp fade at density 2 gives 48px, which a 60px viewport caps to 30px. When
        // content fits and maxValue is 0, it is drawn with no fade.
        if (fadeLengthPx <= 0f || scrollState.maxValue <= 0) return@drawWithContent

        // --- 繪製頂部透明區域 ---
        val topAlpha = (scrollState.value / fadeLengthPx).coerceIn(0f, 1f)
        // The top fade grows with the scroll offset. With 30px fade length and value 15, topAlpha
        // is 0.5 and the fade is 15px tall. At value 0 the height is 0, so nothing is drawn at the
        // top.
        val topFadeHeight = fadeLengthPx * topAlpha

        // 僅當 topFadeHeight > 0 時才繪製漸變
        if (topFadeHeight > 0f) {
            // The gradient runs from transparent at the top edge to opaque at topFadeHeight, so
            // the content fades out toward the top.
            drawRect(
                brush = Brush.verticalGradient(
                    colors = listOf(Color.Transparent, Color.Black),
                    startY = 0f,
                    endY = topFadeHeight
                ),
                size = Size(size.width, topFadeHeight),
                blendMode = BlendMode.DstIn
            )
        }

        // --- 繪製底部透明區域 ---
        val bottomScrollValue = scrollState.maxValue - scrollState.value
        // This is the remaining scroll distance to the end. With maxValue 200 and value 15, it is
        // 185 / 30, clamped to 1, so the full 30px bottom fade shows. At the end of the content it
        // is 0 and the fade disappears.
        val bottomAlpha = (bottomScrollValue / fadeLengthPx).coerceIn(0f, 1f)
        val bottomFadeHeight = fadeLengthPx * bottomAlpha

        // 僅當 bottomFadeHeight > 0 時才繪製漸變
        if (bottomFadeHeight > 0f) {
            // Both the gradient range and the rectangle start at size.height - bottomFadeHeight,
            // so the gradient is anchored to the bottom edge and fades the content out toward it.
            drawRect(
                brush = Brush.verticalGradient(
                    colors = listOf(Color.Black, Color.Transparent),
                    startY = size.height - bottomFadeHeight,
                    endY = size.height
                ),
                topLeft = Offset(0f, size.height - bottomFadeHeight),
                size = Size(size.width, bottomFadeHeight),
                blendMode = BlendMode.DstIn
            )
        }
    }
