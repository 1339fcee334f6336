/*
 * Holds layout and animation state for a start and an end accessory next to a floating menu, and
 * computes where each accessory is drawn and how visible it is. accessoryRect centers a scaled
 * accessory in a square slot, mirrored for RTL. accessoryAlpha measures how much of that rect the
 * menu covers and maps that fraction through floatingNavigationExpansionAlpha. The plain fields
 * slotSize, slotTop, capsuleRect, availableWidth and rtl must be set before either call, because
 * only targets is snapshot state.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

@Stable
internal class FloatingAccessoryBarState
    internal constructor(
        private val menu:
            FloatingNavigationBarState,
    ) {
        val start =
            FloatingAccessorySide()
        val end = FloatingAccessorySide()
        val startLeft =
            Animatable(0f, 0.5f)
        val endLeft =
            Animatable(0f, 0.5f)

        // Snapshot-backed, so reads are observed when new targets arrive; it stays null until set.
        var targets by mutableStateOf<FloatingAccessoryBarTargets?>(
            null,
        )
        var availableWidth = 0
        var rtl = false

        var slotSize = 0f
        var slotTop = 0f
        var capsuleRect = Rect.Zero

        fun accessoryRect(
            side: FloatingAccessorySide,
            slotLeft: Float,
        ): Rect {
            val source = side.size
            // An unmeasured or empty accessory yields Rect.Zero, which accessoryAlpha then turns
            // into an alpha of 0.
            if (source.width <= 0f || source.height <= 0f) return Rect.Zero

            var centerX = slotLeft + slotSize / 2f
            // RTL mirrors the slot center, e.g. slotLeft 10 and slotSize 40 give centerX 30, which
            // becomes 270 when availableWidth is 300.
            if (rtl) centerX = availableWidth - centerX
            val centerY = slotTop + slotSize / 2f
            // The current scale shrinks the rect around its center, e.g. a 20x20 accessory at
            // scale 0.5 spans 265..275 around x 270.
            val scale = side.scale.value
            val halfWidth = source.width * scale / 2f
            val halfHeight = source.height * scale / 2f

            return Rect(
                centerX - halfWidth,
                centerY - halfHeight,
                centerX + halfWidth,
                centerY + halfHeight,
            )
        }

        fun accessoryAlpha(
            side: FloatingAccessorySide,
            slotLeft: Float,
        ): Float {
            val accessoryRect =
                accessoryRect(side, slotLeft)
            val area =
                (accessoryRect.right - accessoryRect.left) *
                    (
                        accessoryRect
                            .bottom -
                            accessoryRect.top
                    )
            if (area <= 0f) return 0f

            // Live animated menu bounds are used once the menu is initialized; before that the
            // pending targets are used, or 0 if there are none.
            val left =
                if (menu.initialized)
                    menu.menuLeft.value
                else
                    targets?.menuLeft
                        ?: 0f
            val width =
                if (menu.initialized)
                    menu.menuWidth.value
                else
                    targets?.menuWidth
                        ?: 0f
            // Mirrors the menu span in RTL, e.g. left 50 and width 100 in width 300 become
            // 150..250.
            val menuLeft =
                if (rtl) {
                    availableWidth -
                        left - width
                } else {
                    left
                }
            // The menu rect takes its vertical extent from capsuleRect, so it only overlaps
            // accessories within the capsule's band.
            val menuRect =
                Rect(
                    menuLeft,
                    capsuleRect.top,
                    menuLeft + width,
                    capsuleRect.bottom,
                )
            // Intersection area of the two rects, with each axis clamped at 0; accessory 265..275
            // against menu 150..250 gives 0.
            val overlap =
                maxOf(
                    0f,
                    minOf(
                        accessoryRect.right,
                        menuRect.right,
                    ) -
                        maxOf(
                            accessoryRect.left,
                            menuRect.left,
                        ),
                ) *
                    maxOf(
                        0f,
                        minOf(
                            accessoryRect
                                .bottom,
                            menuRect.bottom,
                        ) -
                            maxOf(
                                accessoryRect
                                    .top,
                                menuRect.top,
                            ),
                    )
            // The ratio is capped at 1 before it is mapped to an alpha.
            return floatingNavigationExpansionAlpha(
                minOf(1f, overlap / area),
            )
        }
    }
