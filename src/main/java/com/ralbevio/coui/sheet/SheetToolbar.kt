/*
 * Builds the header row of a bottom sheet: an optional leading button, an optional centered title
 * and an optional trailing button, drawn over the sheet surface backdrop that an enclosing sheet
 * provides through LocalCouiSheetSurfaceBackdrop. SheetToolbar resolves that backdrop, builds one
 * shared CouiToolbarStyle from theme state and passes it to each SheetToolbarButton, which draws a
 * TopAppBarButton on API 34 and later and a plain clickable Box before that. When a sheet touch
 * session is present, both button slots watch for the session's first pointer and mark the session
 * as owned by the toolbar. Every click passes through acceptClicks before reaching the button's
 * handler.
 */
package com.ralbevio.coui.sheet

import android.os.Build
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.dialog.CouiDialogDefaults
import com.ralbevio.coui.effect.CouiContourStyle
import com.ralbevio.coui.effect.LocalCouiContourGlowEnabled
import com.ralbevio.coui.shape.CouiCapsuleShape
import com.ralbevio.coui.theme.Coui
import com.ralbevio.coui.theme.CouiTheme
import com.ralbevio.coui.theme.LocalCouiContentColor
import com.ralbevio.coui.theme.LocalCouiTextStyle
import com.ralbevio.coui.theme.ProvideCouiContent
import com.ralbevio.coui.topappbar.CouiToolbarStyle
import com.ralbevio.coui.topappbar.CouiTopAppBarButtonDefaults
import com.ralbevio.coui.topappbar.LocalCouiToolbarBackdrop
import com.ralbevio.coui.topappbar.TopAppBarButton

/**
 * Defaults to null, so reading it outside a provider yields nothing; being static, changing the
 * provided value recomposes the whole providing subtree.
 */
val LocalCouiSheetSurfaceBackdrop = staticCompositionLocalOf<CouiBackdrop?> { null }

@Composable
fun rememberCouiSheetSurfaceBackdrop(): CouiBackdrop {
    // Throws IllegalStateException when no enclosing provider set the backdrop, so SheetToolbar
    // may only be composed inside sheet content.
    return checkNotNull(LocalCouiSheetSurfaceBackdrop.current) {
        "面板背景源必须在 BottomSheet 内容中读取"
    }
}

@Composable
fun SheetToolbar(
    leadingButton: CouiSheetButton?,
    titleContent: (@Composable () -> Unit)?,
    trailingButton: CouiSheetButton?,
    acceptClicks: () -> Boolean = { true },
) {
    val backdrop = rememberCouiSheetSurfaceBackdrop()
    val dark = CouiTheme.isDark
    val density = LocalDensity.current.density
    val contourGlowEnabled = LocalCouiContourGlowEnabled.current
    val textStyle = rememberSheetButtonTextStyle()
    val colors = CouiDialogDefaults.themeColors(dark)
    // Keyed on every captured input, so the style and its material, shadow and contour lambdas are
    // rebuilt when the theme, density, glow flag, text style or action colour change.
    val style =
        remember(dark, density, contourGlowEnabled, textStyle, colors.action) {
            // The last lambda maps the capsule flag to a contour: capsule buttons get
            // CouiContourStyle.Button, the others CircleButton.
            CouiToolbarStyle(
                dark,
                CouiTopAppBarButtonDefaults.circleShape,
                CouiCapsuleShape,
                { CouiSheetDefaults.toolbarMaterial(dark, it) },
                {
                    CouiTopAppBarButtonDefaults.shadow(dark, it, density, contourGlowEnabled, alphaScale = 1f)
                },
                colors.action,
                textStyle,
                colors.action,
                contourGlowEnabled,
                { capsule ->
                    if (capsule) CouiContourStyle.Button else CouiContourStyle.CircleButton
                },
        )
        }
    // Without a session the button slots get a plain Modifier and no touch ownership is ever
    // recorded.
    val touchSession = LocalSheetTouchSession.current
    val toolbarGestureModifier =
        if (touchSession == null) {
            Modifier
        } else {
            val pointerInputHandler =
                remember(touchSession) {
                    PointerInputEventHandler {
                        awaitEachGesture {
                            // The Initial pass lets this handler see the down before the button
                            // inside the slot can consume it, so ownership is recorded even when
                            // the button handles the tap.
                            val down = awaitFirstDown(pass = PointerEventPass.Initial)
                            // The toolbar claims the touch when the session's first pointer lands on it.
                            val containsDown = size.width > 0 && size.height > 0
                            // An empty slot measures to zero size and therefore never claims the
                            // touch.
                            if (containsDown &&
                                touchSession.firstPointer == down.id
                            ) {
                                // The handler only ever sets the flag to true; nothing here clears
                                // it.
                                touchSession.toolbarOwnsTouch = true
                            }
                        }
                    }
                }
            // Keying on the session restarts the gesture loop when a different session is
            // provided.
            Modifier.pointerInput(touchSession, pointerInputHandler)
        }

    // Exposes the sheet surface backdrop under the toolbar backdrop local for everything composed
    // inside.
    CompositionLocalProvider(LocalCouiToolbarBackdrop provides backdrop) {
        // Children must stay in the order leading, trailing, title, because ToolbarMeasurePolicy
        // reads them by index 0, 1 and 2.
        Layout(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(top = CouiSheetDefaults.toolbarTopSpacing)
                    .padding(horizontal = CouiSheetDefaults.toolbarHorizontalPadding),
            measurePolicy = ToolbarMeasurePolicy,
            content = {
                Box(modifier = toolbarGestureModifier, contentAlignment = Alignment.TopStart) {
                    // The slot Box is emitted even when the button is null, keeping the child
                    // indices fixed.
                    if (leadingButton != null) {
                        SheetToolbarButton(leadingButton, style, acceptClicks)
                    }
                }
                Box(modifier = toolbarGestureModifier, contentAlignment = Alignment.TopStart) {
                    if (trailingButton != null) {
                        SheetToolbarButton(trailingButton, style, acceptClicks)
                    }
                }
                Box(
                    modifier =
                        Modifier
                            .padding(vertical = CouiSheetDefaults.toolbarTitleVerticalPadding)
                            .heightIn(min = CouiSheetDefaults.toolbarTitleMinHeight)
                            .semantics {
                                // Marked as a heading only when there is a title, so an empty
                                // title slot adds no heading semantics.
                                if (titleContent != null) heading()
                            },
                    contentAlignment = Alignment.Center,
                ) {
                    if (titleContent != null) {
                        CompositionLocalProvider(LocalCouiContentColor provides colors.title) {
                            titleContent()
                        }
                    }
                }
            },
        )
    }
}

@Composable
private fun SheetToolbarButton(
    button: CouiSheetButton,
    style: CouiToolbarStyle,
    acceptClicks: () -> Boolean,
) {
    val label = button.label
    // rememberUpdatedState lets the once-created onClick lambda below always call the latest
    // handler and gate instead of those from the first composition.
    val currentOnClick by rememberUpdatedState(button.onClick)
    val currentAcceptClicks by rememberUpdatedState(acceptClicks)
    val onClick = remember {
        {
            // When the gate returns false the click is dropped silently.
            if (currentAcceptClicks()) {
                currentOnClick()
            }
        }
    }
    // A label takes precedence over the icon; the label wraps to at most two lines and ends with
    // an ellipsis.
    val buttonContent: @Composable () -> Unit = {
        if (label != null) {
            BasicText(
                text = label,
                style =
                    LocalCouiTextStyle.current.copy(
                        color = LocalCouiContentColor.current,
                        textAlign = TextAlign.Center,
                    ),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        } else {
            button.icon?.invoke()
        }
    }
    // text is true for text buttons, which selects the Button contour through the style's
    // capsule lambda.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        TopAppBarButton(
            modifier = button.modifier,
            onClick = onClick,
            enabled = button.enabled,
            text = label != null,
            style = style,
            content = { buttonContent() },
        )
    } else {
        // Text buttons get at least 60dp of width and 40dp height, icon buttons a 40dp square.
        val buttonSize =
            if (label != null) Modifier.widthIn(min = 60.dp).height(40.dp) else Modifier.size(40.dp)
        // Disabled buttons scale the existing alpha, so an opaque colour drops to 0.38 alpha.
        val finalContentColor =
            if (button.enabled) {
                style.contentColor
            } else {
                style.contentColor.copy(
                    alpha = style.contentColor.alpha * 0.38f
                )
            }
        // Applied before the explicit size, so the minimum touch target is kept around the visual
        // size.
        val interactionSize = Modifier.then(Coui.defaultStyle.minimumInteractiveComponentSize())
        Box(
            modifier =
                button.modifier
                    .then(interactionSize)
                    .then(buttonSize)
                    .clickable(
                        enabled = button.enabled,
                        role = Role.Button,
                        onClick = onClick,
                    )
                    .padding(horizontal = if (label != null) 12.dp else 0.dp),
            contentAlignment = Alignment.Center,
        ) {
            ProvideCouiContent(
                color = finalContentColor,
                textStyle = style.textStyle,
                content = buttonContent,
            )
        }
    }
    // Composed after the button in both branches, whether or not the button is enabled.
    button.popupContent?.invoke()
}
