/*
 * Shows a modal dialog card, either bottom-anchored or centred, inside a platform dialog window.
 * Visibility can be controlled by the caller, in which case the card animates in and out itself.
 * The window-level composable does several jobs: it drives the entry and exit animation,
 * configures the window (gravity, dim, animations, soft input), follows the keyboard, and detects
 * taps outside the card. It passes scale, offset and alpha to DialogCard. DialogCard applies these
 * through a graphics layer and paints either a blurred material background or a plain surface
 * behind the content. DialogCard also paints an optional contour over that background.
 */
package com.ralbevio.coui.dialog

import android.content.res.Configuration
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import android.view.animation.AnimationUtils
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider

import com.ralbevio.coui.R
import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.effect.CouiContour
import com.ralbevio.coui.effect.CouiContourStyle
import com.ralbevio.coui.effect.LocalCouiContourGlowEnabled
import com.ralbevio.coui.effect.rememberCouiMaterialEffect
import com.ralbevio.coui.menu.LocalCouiMenuBackdrop
import com.ralbevio.coui.menu.rememberCouiKawaseBlur
import com.ralbevio.coui.shape.CouiShape
import com.ralbevio.coui.shape.resolveCouiCornerRadius

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first

/**
 * 宿主窗口的软键盘模式；为空时不改写弹窗窗口的 softInputMode。
 */
val LocalCouiDialogSoftInputMode = staticCompositionLocalOf<Int?> { null }

/**
 * When visible is null the dialog is uncontrolled: the caller adds or removes it from composition,
 * and the platform window animation plays. When visible is true or false, the Animatables below
 * carry the motion, and isRetained keeps the Dialog composed until the exit motion has finished.
 * windowSize is written by the card's container during layout. The entry animation needs it to
 * start the card one full height below its resting place.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CouiDialogWindow(
    modifier: Modifier = Modifier,
    onDismissRequest: () -> Unit,
    colors: CouiDialogColors,
    dark: Boolean,
    placement: CouiDialogPlacement = CouiDialogPlacement.Bottom,
    shape: Shape = CouiDialogDefaults.shape,
    cornerRadius: Dp = Dp.Unspecified,
    properties: DialogProperties = DialogProperties(usePlatformDefaultWidth = false),
    material: CouiDialogMaterial? = null,
    backdrop: CouiBackdrop? = null,
    visible: Boolean? = null,
    maxWidth: Dp = CouiDialogDefaults.maxWidth,
    horizontalMargin: Dp = CouiDialogDefaults.horizontalMargin,
    themeTint: Color = Color.Transparent,
    content: @Composable BoxScope.() -> Unit,
) {
    // 受控弹窗（visible 非空）在离场动画结束前保留 Dialog；非受控弹窗沿用原生窗口动画。
    val view = LocalView.current
    val animatedValue = remember { Animatable(0f) }
    val frameScale = remember { Animatable(0.8f) }
    val frameTranslationY = remember { Animatable(0f, 0.5f) }
    var isRetained by remember { mutableStateOf(false) }
    var hasMotionStarted by remember { mutableStateOf(false) }
    var windowSize by remember { mutableStateOf(IntSize.Zero) }

    // Keyed on visible, so a new value cancels any running motion and starts the opposite one from
    // the current animated values.
    LaunchedEffect(visible) {
        if (visible == null) return@LaunchedEffect
        if (visible) {
            // Only a dialog that is not already retained is reset. If it is shown again in the
            // middle of its exit, shouldInitialize is false and the card reverses from where it is
            // instead of jumping back.
            val shouldInitialize = !isRetained

            isRetained = true
            // Suspends until the container has been measured, so the starting offset uses a real
            // height rather than zero.
            snapshotFlow { windowSize }.first { it.height > 0 }
            if (shouldInitialize) {
                frameScale.snapTo(0.8f)
                animatedValue.snapTo(0f)
                frameTranslationY.snapTo(windowSize.height.toFloat())
            }

            // Waits one frame so that the snapped starting values are drawn before
            // hasMotionStarted lets the animated translation take effect.
            withFrameNanos { }
            hasMotionStarted = true
        } else if (!hasMotionStarted) {
            isRetained = false
            return@LaunchedEffect
        }

        // coroutineScope returns only after everything the animation starts has finished. That is
        // why the retention flags below are cleared only after the exit motion completes.
        coroutineScope {
            when (placement) {
                CouiDialogPlacement.Bottom -> CouiDialogEnterExitAnimation(
                    CouiDialogPlacement.Bottom, visible, view, frameTranslationY, animatedValue, frameScale,
                ).run(this)
                CouiDialogPlacement.Center -> CouiDialogEnterExitAnimation(
                    CouiDialogPlacement.Center, visible, view, frameTranslationY, animatedValue, frameScale,
                ).run(this)
            }
        }

        // Clearing isRetained recomposes the caller, and the early return below then removes the
        // Dialog.
        if (!visible) {
            isRetained = false
            hasMotionStarted = false
        }
    }
    // A controlled dialog that is hidden and no longer retained composes nothing, not even the
    // window.
    if (visible != null && !visible && !isRetained) return

    // Scale and alpha animate only for centred controlled dialogs, and vertical translation only
    // for bottom ones. Uncontrolled dialogs get identity values because the window animation moves
    // them. A null translation means the motion has not started, and DialogCard then keeps the
    // card below its slot.
    val scale = if (visible != null && placement != CouiDialogPlacement.Bottom) frameScale.value else 1f
    val translationY =
        if (visible != null && placement != CouiDialogPlacement.Center) {
            if (hasMotionStarted) frameTranslationY.value else null
        } else {
            0f
        }
    val alpha = if (visible != null && placement != CouiDialogPlacement.Bottom) animatedValue.value else 1f
    val resolvedBackdrop = backdrop ?: LocalCouiMenuBackdrop.current
    // A material requires Android 13 or later and a backdrop, taken from the parameter or from
    // LocalCouiMenuBackdrop. The message names whichever of the two requirements failed.
    check(
        material == null ||
            (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    resolvedBackdrop != null
                ),
    ) {
        when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ->
                "弹窗项目材质要求 Android 13 或更高版本"
            else -> "弹窗项目材质需要宿主提供不包含弹窗自身的窗口背景源"
        }
    }

    // RetainWhileComposed is called on the backdrop only when a material will actually sample it.
    val dialogBackdrop = resolvedBackdrop.also { backdropSource ->
        if (material != null) {
            backdropSource?.RetainWhileComposed()
        }
    }

    val density = LocalDensity.current
    val context = LocalContext.current
    val navigationBarsBottomInset = WindowInsets.navigationBars.getBottom(density)
    // True when the bottom tappable-element inset is zero; it is passed along with the navigation
    // bar inset to work out the bottom padding in pixels.
    val noTappableBottomInset = WindowInsets.tappableElementIgnoringVisibility.getBottom(density) == 0
    val navigationBottomPadding =
        with(density) {
            CouiDialogDefaults.bottomPaddingPx(
                navigationBarsBottomInset,
                noTappableBottomInset,
                density,
            ).toDp()
        }
    val accessibilityManager = remember(context) {
        context.getSystemService(AccessibilityManager::class.java)
    }
    // The state starts from the current touch-exploration setting and is then kept current by the
    // listener registered below. While exploration is on, tapping outside never dismisses the
    // dialog.
    var isTouchExplorationEnabled by remember(accessibilityManager) {
        mutableStateOf(accessibilityManager?.isTouchExplorationEnabled == true)
    }
    // The outside-tap handler is keyed only on the dismiss flags, so it reads the latest callback
    // through this state instead of capturing a stale lambda.
    val safeOnDismissRequest by rememberUpdatedState(onDismissRequest)
    val softInputMode = LocalCouiDialogSoftInputMode.current
    // 受控弹窗且宿主提供软键盘模式时，由弹窗自身处理键盘与系统栏占位。
    val manageImeInsets = visible != null && softInputMode != null
    // Set from inside the Dialog once its window exists. It lets the outer SideEffect reapply
    // configureWindow when this function recomposes with a new visible value or new colors.
    var dialogWindow by remember { mutableStateOf<Window?>(null) }
    val currentDialogWindow = dialogWindow
    DisposableEffect(accessibilityManager) {
        val listener = AccessibilityManager.TouchExplorationStateChangeListener { enabled ->
            isTouchExplorationEnabled = enabled
        }
        accessibilityManager?.addTouchExplorationStateChangeListener(listener)
        onDispose {
            accessibilityManager?.removeTouchExplorationStateChangeListener(listener)
        }
    }

    // Reads placement, colors, visible and softInputMode from the current composition. It is
    // applied both from inside the Dialog and from the outer SideEffect, so the window always
    // reflects the latest values.
    fun configureWindow(window: Window) {
        window.setGravity(
            if (placement == CouiDialogPlacement.Bottom) {
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            } else {
                Gravity.CENTER
            },
        )
        window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        @Suppress("DEPRECATION")
        window.clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
        window.setBackgroundBlurRadius(0)
        window.setDimAmount(colors.dimAmount)
        // Dimming is removed as soon as visible becomes false, so the scrim disappears while the
        // card is still animating out.
        if (visible == false) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        // Controlled dialogs turn off window animations (value 0) because the card animates in
        // Compose. Uncontrolled dialogs pick the style that matches their placement.
        window.setWindowAnimations(
            if (visible != null) {
                0
            } else if (placement == CouiDialogPlacement.Bottom) {
                R.style.CouiDialogAnimation_Bottom
            } else {
                R.style.CouiDialogAnimation_Center
            },
        )
        softInputMode?.let {
            // When the keyboard is managed here, the bits under mask 0xF0 are replaced with 0x30
            // and the other bits are kept; for example, 0x25 becomes 0x35. Otherwise the host mode
            // is copied unchanged.
            window.setSoftInputMode(if (manageImeInsets) (it and 0xF0.inv()) or 0x30 else it)
        }
    }

    // Copies the caller's properties, with two exceptions. Outside-click dismissal is turned off
    // under touch exploration. decorFitsSystemWindows is turned off when insets are managed here,
    // so the keyboard and system bar insets reach the Compose content.
    val effectiveProperties = DialogProperties(
        dismissOnBackPress = properties.dismissOnBackPress,
        dismissOnClickOutside = properties.dismissOnClickOutside && !isTouchExplorationEnabled,
        securePolicy = properties.securePolicy,
        usePlatformDefaultWidth = properties.usePlatformDefaultWidth,
        decorFitsSystemWindows = properties.decorFitsSystemWindows && !manageImeInsets,
        windowTitle = properties.windowTitle,
        windowType = properties.windowType,
        windowToken = properties.windowToken,
    )

    Dialog(onDismissRequest = onDismissRequest, properties = effectiveProperties) {
        // Resetting the size when the Dialog leaves composition makes the next show wait for a
        // fresh measurement before it picks its starting offset.
        DisposableEffect(Unit) {
            onDispose {
                windowSize = IntSize.Zero
            }
        }
        // The Dialog content view's parent provides the platform window; composition fails if it
        // is missing.
        val window =
            (LocalView.current.parent as? DialogWindowProvider)?.window
                ?: error("未找到对话框所属 Window")
        SideEffect {
            dialogWindow = window
            configureWindow(window)
        }
        val configuration = LocalConfiguration.current
        val landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val screenMaxHeight =
            if (landscape) {
                CouiDialogDefaults.landscapeMaxHeight
            } else {
                CouiDialogDefaults.maxHeight
            }
        // A bottom dialog's height budget loses bottomMargin, and the result is clamped at zero so
        // a large margin cannot produce a negative height.
        val resolvedMaxHeight =
            if (placement == CouiDialogPlacement.Bottom) {
                (screenMaxHeight - CouiDialogDefaults.bottomMargin).coerceAtLeast(0.dp)
            } else {
                screenMaxHeight
            }
        // 仅材质弹窗在开启轮廓光且 Android 13 及以上时绘制轮廓。
        val contourGlowEnabled = LocalCouiContourGlowEnabled.current
        // Recreated only when the presence of a material or the glow flag changes. It stays null
        // below Android 13 even when both are set.
        val contour = remember(material != null, contourGlowEnabled) {
            if (material == null || !contourGlowEnabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                return@remember null
            }
            CouiContour(
                style = CouiContourStyle.Dialog,
            )
        }
        // The corner radius in pixels is needed only by the contour shader, so it is 0 when there
        // is no contour.
        val frameRadiusPx =
            if (contour != null) {
                with(LocalDensity.current) {
                    shape.resolveCouiCornerRadius(
                        cornerRadius,
                    ).toPx()
                }
            } else {
                0f
            }
        // Shapes that are not CouiShape use a corner weight of 3.
        val cornerWeight = (shape as? CouiShape)?.cornerWeight ?: CouiDialogDefaults.edgeWeight

        // 键盘高度按系统中等动画时长和 decelerate_quint 插值平滑跟随。
        val animatedImeHeight =
            if (!manageImeInsets) {
                0f
            } else {
                val imeHeight = WindowInsets.imeAnimationTarget.getBottom(density).toFloat()
                // Starts at the current keyboard target height, so a dialog that opens with the
                // keyboard already up does not slide in from zero.
                val animatable = remember { Animatable(imeHeight, 0.5f) }
                val interpolator =
                    remember(context) {
                        val nativeInterpolator =
                            AnimationUtils.loadInterpolator(
                                context,
                                android.R.interpolator.decelerate_quint,
                            )
                        Easing { value -> nativeInterpolator.getInterpolation(value) }
                    }
                val mediumAnimTime =
                    context.resources.getInteger(android.R.integer.config_mediumAnimTime)
                // Restarts toward each new keyboard target. While visible is false the effect does
                // nothing, so the card keeps its last keyboard offset during the exit motion.
                LaunchedEffect(imeHeight, visible) {
                    if (visible == false) return@LaunchedEffect
                    animatable.animateTo(
                        targetValue = imeHeight,
                        animationSpec =
                            tween(
                                durationMillis = mediumAnimTime,
                                easing = interpolator,
                            ),
                    )
                }
                animatable.value
            }

        var containerBounds by remember { mutableStateOf<LayoutCoordinates?>(null) }
        var contentBounds by remember { mutableStateOf<LayoutCoordinates?>(null) }

        // 键盘占用时卡片上移：底部弹窗移动完整高度，居中弹窗移动一半。
        val keyboardTranslationY =
            if (placement == CouiDialogPlacement.Bottom) {
                animatedImeHeight
            } else {
                animatedImeHeight / 2f
            }

        // With managed insets the container fills the window and is padded only for the top and
        // side safe areas. The bottom is handled by the keyboard translation and by heightLimit.
        val backdropModifier =
            if (manageImeInsets) {
                Modifier.fillMaxSize().windowInsetsPadding(
                    WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal),
                )
            } else {
                Modifier.widthIn(max = maxWidth).fillMaxWidth()
            }
                .onGloballyPositioned { containerBounds = it }
                .pointerInput(properties.dismissOnClickOutside, isTouchExplorationEnabled) {
                    // No tap detection is installed while outside dismissal is off; the keys
                    // reinstall it when either flag changes.
                    if (!properties.dismissOnClickOutside || isTouchExplorationEnabled) return@pointerInput
                    detectTapGestures(
                        onPress = {
                            val container = containerBounds
                            val content = contentBounds
                            val outside =
                                if (container == null || !container.isAttached || content == null) {
                                    false
                                } else {
                                    val containerInWindow = container.positionInWindow()
                                    val contentInWindow = content.positionInWindow()
                                    val left = contentInWindow.x - containerInWindow.x
                                    val top = contentInWindow.y - containerInWindow.y
                                    val right = left + content.size.width
                                    val bottom = top + content.size.height
                                    it.x < left || it.x > right || it.y < top || it.y > bottom
                                }
                            if (outside) {
                                // Waits for the press to end, then checks the flags again before
                                // dismissing, since touch exploration may have been turned on
                                // during the press.
                                val released = tryAwaitRelease()
                                if (released && properties.dismissOnClickOutside && !isTouchExplorationEnabled) {
                                    safeOnDismissRequest()
                                }
                            }
                        },
                    )
                }

        BoxWithConstraints(
            modifier = backdropModifier,
            contentAlignment =
                if (manageImeInsets && placement == CouiDialogPlacement.Bottom) {
                    Alignment.BottomCenter
                } else {
                    Alignment.Center
                },
            propagateMinConstraints = false,
        ) {
            val bottomPadding =
                if (placement == CouiDialogPlacement.Bottom) {
                    navigationBottomPadding
                } else {
                    0.dp
                }
            // With managed insets, the card may use the space left after the keyboard and bottom
            // padding: 800 dp of constraint height with a 300 dp keyboard and 24 dp of padding
            // leaves 476 dp. The card then takes the smaller of that and resolvedMaxHeight.
            val heightLimit =
                if (manageImeInsets) {
                    (maxHeight - with(density) { animatedImeHeight.toDp() } - bottomPadding)
                        .coerceAtLeast(0.dp)
                } else {
                    resolvedMaxHeight
                }
            // windowSize is recorded before the margins and padding are applied, so the entry
            // offset covers the whole slot, padding included.
            Box(
                Modifier.widthIn(max = maxWidth).fillMaxWidth()
                    .onGloballyPositioned { coordinates ->
                        windowSize = coordinates.size
                    }
                    .padding(horizontal = horizontalMargin)
                    .padding(bottom = bottomPadding),
            ) {
                // The keyboard lift is subtracted from the animated offset. A null offset stays
                // null, so an unstarted card remains hidden.
                DialogCard(
                    modifier =
                        modifier
                            .fillMaxWidth()
                            .heightIn(max = minOf(resolvedMaxHeight, heightLimit)),
                    material = material,
                    backdrop = dialogBackdrop,
                    colors = colors,
                    shape = shape,
                    edge = contour,
                    dark = dark,
                    radiusPx = frameRadiusPx,
                    edgeWeight = cornerWeight,
                    themeTint = themeTint,
                    frameScale = scale,
                    frameTranslationY = translationY?.let { it - keyboardTranslationY },
                    frameAlpha = alpha,
                    bottomPaddingPx = with(density) { navigationBottomPadding.toPx() },
                    onCardPositioned = { contentBounds = it },
                    content = content,
                )
            }
        }
    }

    SideEffect {
        if (currentDialogWindow != null) {
            configureWindow(currentDialogWindow)
        }
    }
}

/**
 * 卡片背景在 drawBehind 中记录到独立图层并施加材质 RenderEffect，正文内容绘制在其上方保持清晰；
 * 没有材质时直接填充表面色。
 */
@Composable
private fun DialogCard(
    modifier: Modifier,
    material: CouiDialogMaterial?,
    backdrop: CouiBackdrop?,
    colors: CouiDialogColors,
    shape: Shape,
    edge: CouiContour?,
    dark: Boolean,
    radiusPx: Float,
    edgeWeight: Float,
    themeTint: Color,
    frameScale: Float,
    frameTranslationY: Float?,
    frameAlpha: Float,
    bottomPaddingPx: Float,
    onCardPositioned: (LayoutCoordinates) -> Unit,
    content: @Composable BoxScope.() -> Unit,
) {
    // The backdrop is guaranteed non-null here by the material check in CouiDialogWindow.
    val cardEffect =
        if (material != null) {
            checkNotNull(backdrop)
            rememberCouiKawaseBlur(backdrop, colors.surface, material.blurRadius)
        } else {
            null
        }
    val renderEffect =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && material != null) {
            rememberCouiMaterialEffect(
                material.mix,
                material.blend,
                material.blendMode,
                true,
                material.blurRadius > 0,
                themeTint,
            )
        } else {
            null
        }
    // The platform effect is converted once per effect instance and reused as the render effect of
    // the background layer.
    val cardEffectOutline = remember(renderEffect) {
        renderEffect?.asComposeRenderEffect()
    }
    // The blurred background is recorded into this layer each draw, so the material effect applies
    // only to the background and not to the content drawn above it.
    val frameLayer = rememberGraphicsLayer()
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    // The paint is reused across frames; only its shader is replaced on each draw.
    val outerBorderPaint = remember { Paint(Paint.ANTI_ALIAS_FLAG) }
    // 主体图层每帧跟着缩放和位移；记录模糊正文时需要用“未变换前”的卡片坐标裁 backdrop。
    // never-equal 让每次布局回调都触发重绘。
    val cardCoordinates = remember {
        mutableStateOf<LayoutCoordinates?>(null, neverEqualPolicy())
    }
    Box(
        modifier = modifier.onGloballyPositioned { cardCoordinates.value = it },
    ) {
        // Only this inner box is scaled and moved. The outer box keeps the untransformed layout
        // that cardCoordinates reports.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .graphicsLayer {
                        // With the origin at the top-left, translationX adds back half the width
                        // the card lost through scaling. For example, a 1000 px card at scale 0.8
                        // is shifted by 100 px, so its 800 px spans 100–900 around the same
                        // centre. The same inset is added vertically.
                        transformOrigin = TransformOrigin(0f, 0f)
                        scaleX = frameScale
                        scaleY = frameScale
                        val scaleInset = (1f - frameScale) * size.width / 2f
                        translationX = scaleInset
                        val scaleYInset = (1f - frameScale) * size.height / 2f
                        val frameOffset =
                            scaleYInset + (frameTranslationY ?: (size.height + bottomPaddingPx))
                        translationY = frameOffset
                        alpha = frameAlpha
                    }
                    .onGloballyPositioned(onCardPositioned)
                    .clip(shape)
                    .drawBehind {
                        // The offset is recomputed here exactly as in the graphics layer, so the
                        // backdrop is sampled where the card actually appears. The two
                        // calculations must stay in step.
                        val width = size.width
                        val height = size.height
                        val scaleYInset = (1f - frameScale) * height / 2f
                        val frameOffset =
                            Offset(
                                (1f - frameScale) * width / 2f,
                                scaleYInset + (frameTranslationY ?: (height + bottomPaddingPx)),
                            )
                        val blurSource = cardCoordinates.value
                        // The material path needs Android 13 or later, both effects, attached card
                        // coordinates and a non-zero size. In every other case the card is filled
                        // with the plain surface color.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                            cardEffect != null && cardEffectOutline != null && blurSource != null &&
                            blurSource.isAttached &&
                            width > 0f && height > 0f
                        ) {
                            frameLayer.renderEffect = cardEffectOutline
                            // The recorded layer is at least 1×1 px, because width and height are
                            // truncated to integers and then coerced.
                            frameLayer.record(density, layoutDirection, IntSize(width.toInt().coerceAtLeast(1), height.toInt().coerceAtLeast(1))) {
                                cardEffect.draw(
                                    this,
                                    blurSource,
                                    frameScale,
                                    frameOffset,
                                    colors.dimAmount,
                                )
                            }
                            drawLayer(frameLayer)
                        } else {
                            drawRect(colors.surface)
                        }
                        // The contour shader is painted over the whole rectangle. The earlier
                        // clip(shape) limits it to the card's outline, and light and dark themes
                        // use different intensities and widths.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && edge != null) {
                            val nativeCanvas = drawContext.canvas.nativeCanvas
                            outerBorderPaint.shader =
                                edge.shader(
                                    size,
                                    this.density,
                                    radiusPx,
                                    edgeWeight,
                                    Color.Transparent,
                                    if (dark) 0.03f else 0.4f,
                                    if (dark) 0.3f else 0.6f,
                                    1f,
                                    (if (dark) 2f else 4f) * this.density,
                                )
                            nativeCanvas.drawRect(
                                0f,
                                0f,
                                width,
                                height,
                                outerBorderPaint,
                            )
                        }
                    },
        ) {
            // Content is drawn after drawBehind, so it sits above the background and contour and
            // is not affected by the layer's render effect.
            content()
        }
    }
}
