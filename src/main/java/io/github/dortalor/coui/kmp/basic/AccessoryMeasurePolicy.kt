/*
 * Measures and places a floating bar made of a capsule, an optional large icon rising above it,
 * and optional start and end accessories. Each pass computes target positions with
 * floatingAccessoryBarPositions and publishes them to the shared FloatingAccessoryBarState, which
 * animateStartLeft and animateEndLeft spring toward. Until menuState reports initialized,
 * placement uses the freshly computed positions; after that it reads the animated values.
 * Placement also writes the capsule rectangle, slot geometry and layout direction into state.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.max
import kotlin.math.roundToInt

internal class AccessoryMeasurePolicy(
    private val horizontalOutSidePadding: Dp,
    private val startAccessory: (@Composable () -> Unit)?,
    private val endAccessory: (@Composable () -> Unit)?,
    private val menuState: FloatingNavigationBarState,
    private val startActive: Boolean,
    private val endActive: Boolean,
    private val state: FloatingAccessoryBarState,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val availableWidth = constraints.maxWidth
        // Outside padding applies only below the compact breakpoint; wider layouts get 0, so
        // content spans the full width.
        val compact = availableWidth < FloatingNavigationBarDefaults.compactWidthBreakpoint.roundToPx()
        val horizontalOutsidePadding = if (compact) horizontalOutSidePadding.roundToPx() else 0
        val contentStart = horizontalOutsidePadding
        // max keeps contentEnd from falling below contentStart when twice the padding exceeds the
        // width.
        val contentEnd = max(horizontalOutsidePadding, availableWidth - horizontalOutsidePadding)
        val verticalOutsidePadding = FloatingNavigationBarDefaults.verticalOutSidePadding.roundToPx()
        val height = FloatingNavigationBarDefaults.height.roundToPx()
        val accessorySize = FloatingAccessoryNavigationBarDefaults.AccessorySize.roundToPx()
        val spacing = FloatingNavigationBarDefaults.expansionSpacing.roundToPx()
        val hasStart = startAccessory != null
        val hasEnd = endAccessory != null
        // Each present accessory reserves its size plus one spacing; e.g. size 48 and spacing 8
        // with both present reserve 112.
        val accessoriesWidth =
            (if (hasStart) accessorySize + spacing else 0) + (if (hasEnd) accessorySize + spacing else 0)
        // The capsule child must carry this layoutId, or first throws NoSuchElementException.
        val capsuleMeasurable = measurables.first { it.layoutId == "floatingAccessoryBarCapsule" }
        // Capsule width is capped by what the accessories leave: e.g. width 400 and padding 16
        // give contentEnd 384, and 384 - 16 - 112 = 256.
        val capsulePlaceable = capsuleMeasurable.measure(
            Constraints(
                minWidth = 0,
                maxWidth = max(0, contentEnd - contentStart - accessoriesWidth),
                minHeight = 0,
                maxHeight = height,
            )
        )
        val targetCapsuleWidth = menuState.capsuleTargetWidth
        val positions = floatingAccessoryBarPositions(
            left = horizontalOutsidePadding,
            right = contentEnd,
            menuWidth = targetCapsuleWidth.roundToInt(),
            slotSize = accessorySize,
            spacing = spacing,
            hasStart = hasStart,
            hasEnd = hasEnd,
            compact = compact,
        )
        // An inactive start accessory sits at the capsule's left edge instead of its own slot.
        val start = if (startActive) positions.spotlightEnd else positions.contentLeft
        // An inactive end accessory lines its right edge up with the capsule's right edge.
        val end = if (endActive) positions.contentRight else positions.contentLeft + targetCapsuleWidth - accessorySize
        val menuLeft = positions.contentLeft.toFloat()
        val targets = FloatingAccessoryBarTargets(availableWidth, menuLeft, targetCapsuleWidth, start.toFloat(), end.toFloat())
        if (state.targets != targets) state.targets = targets

        val settled = menuState.initialized
        // Once initialized, the capsule follows the animated menuLeft; before that it uses the
        // computed position.
        val x = if (settled) menuState.menuLeft.value.roundToInt() else positions.contentLeft
        val rtl = layoutDirection == LayoutDirection.Rtl
        // placeRelative mirrors on its own, but the large icon and capsuleRect need absolute x;
        // e.g. width 400, x 20 and capsule 200 give 180 in RTL.
        val capsuleX = if (rtl) availableWidth - x - capsulePlaceable.width else x
        val totalHeight = verticalOutsidePadding * 2 + height
        // Only the first non-null bound is used; its coordinates are relative to the capsule's
        // top-left corner.
        val largeIcon = menuState.largeIconBounds.firstOrNull { it != null }
        val largeIconMeasurable = measurables.first { it.layoutId == "floatingAccessoryBarLargeIcon" }
        val largeIconConstraints = largeIcon?.let {
            // Height is the part above the capsule top, -top clamped to the bound's height; e.g.
            // top -12 and bottom 40 give 12.
            Constraints.fixed(
                (it.right - it.left).roundToInt(),
                (-it.top).coerceIn(0f, it.bottom - it.top).roundToInt(),
            )
        } ?: Constraints.fixed(0, 0)
        val largeIconPlaceable = largeIconMeasurable.measure(largeIconConstraints)
        // Accessories are measured unconstrained and keep their own size; a missing child yields
        // null and is skipped.
        val startPlaceable = measurables.firstOrNull { it.layoutId == "floatingAccessoryBarStart" }?.measure(Constraints())
        val endPlaceable = measurables.firstOrNull { it.layoutId == "floatingAccessoryBarEnd" }?.measure(Constraints())
        return layout(availableWidth, totalHeight) {
            capsulePlaceable.placeRelative(x = x, y = verticalOutsidePadding)
            // With no bound the icon is measured at zero size and never placed.
            if (largeIcon != null) {
                largeIconPlaceable.place(
                    x = (capsuleX + largeIcon.left).roundToInt(),
                    y = (verticalOutsidePadding + largeIcon.top).roundToInt(),
                )
            }
            // Stored in absolute, direction-resolved coordinates, using the capsule's measured
            // size.
            state.capsuleRect = Rect(
                left = capsuleX.toFloat(),
                top = verticalOutsidePadding.toFloat(),
                right = capsuleX.toFloat() + capsulePlaceable.width,
                bottom = verticalOutsidePadding.toFloat() + capsulePlaceable.height,
            )
            state.availableWidth = availableWidth
            state.rtl = rtl
            // The slot is vertically centered: the top padding plus half the height left over
            // after the accessory.
            state.slotTop = verticalOutsidePadding.toFloat() + (height - accessorySize) / 2f
            state.slotSize = accessorySize.toFloat()
            placeAccessory(
                accessorySize = accessorySize,
                scope = this,
                verticalOutsidePadding = verticalOutsidePadding,
                height = height,
                placeable = startPlaceable,
                side = state.start,
                left = if (settled) state.startLeft.value else start.toFloat(),
                isActive = startActive,
            )
            placeAccessory(
                accessorySize = accessorySize,
                scope = this,
                verticalOutsidePadding = verticalOutsidePadding,
                height = height,
                placeable = endPlaceable,
                side = state.end,
                left = if (settled) state.endLeft.value else end.toFloat(),
                isActive = endActive,
            )
        }
    }

    // Records the accessory size and centers it in its slot unless it has settled hidden.
    private fun placeAccessory(
        accessorySize: Int,
        scope: Placeable.PlacementScope,
        verticalOutsidePadding: Int,
        height: Int,
        placeable: Placeable?,
        side: FloatingAccessorySide,
        left: Float,
        isActive: Boolean,
    ) {
        if (placeable == null) return
        // Size is recorded before the hidden check, so it stays current even when nothing is
        // placed.
        side.size = Size(placeable.width.toFloat(), placeable.height.toFloat())
        if (side.settledHidden(isActive)) return
        with(scope) {
            // Centers the child in the slot starting at left: e.g. left 100, slot 48 and width 24
            // give 112.
            placeable.placeRelative(
                x = (left + accessorySize / 2f - placeable.width / 2f).roundToInt(),
                y = verticalOutsidePadding + (height - placeable.height) / 2,
            )
        }
    }
}
