/*
 * Holds one process-wide default style, which starts as NativeCouiStyle and may be replaced only
 * once.
 */
package com.ralbevio.coui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

object Coui {
    @Volatile private var initialized = false

    @Volatile internal var defaultStyle: CouiStyle = NativeCouiStyle
        private set

    @Synchronized
    fun initialize(defaultStyle: CouiStyle) {
        // A second call throws IllegalStateException.
        check(!initialized) { "Coui 已初始化，不能重复设置默认样式" }
        this.defaultStyle = defaultStyle
        initialized = true
    }
}

/*
 * Exposes a top-level entry point for injecting a content color and text style into a subtree,
 * delegating all of the work to the style stored as Coui.defaultStyle.
 */
/**
 * Injects default content color and text style into the content.
 *
 * @param color the color to inject
 * @param textStyle the text style to inject
 * @param mergeTextStyle whether to merge the injected text style with ambient one
 * @param content the NONNULL composable to apply the injected color and text style
 */
@Composable
public fun ProvideCouiContent(
        color: Color = Color.Unspecified,
        textStyle: TextStyle? = null,
        mergeTextStyle: Boolean = true,
        content: @Composable () -> Unit
) {
    // The arguments pass through unchanged, so the defaults (Unspecified color, null style,
    // merging on) decide what that style receives.
    Coui.defaultStyle.ProvideContent(color, textStyle, mergeTextStyle, content)
}
