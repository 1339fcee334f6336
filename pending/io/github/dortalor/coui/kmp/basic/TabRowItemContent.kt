/*
 * Draws one tab of a lazy tab row. For each index it takes the item, its geometry slot and its
 * slot width. It builds a remembered click action and a remembered label-color callback, then
 * hands them with a text style to UnderlineTab. When the composer reports that nothing it depends
 * on changed, the previous output is kept and no work is done.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.Indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

/**
 * Holds the inputs shared by every tab. The lazy list calls invoke once per visible index.
 */
internal class TabRowItemContent(
    private val items: List<TabRowItem>,
    private val geometry: UnderlineTabGeometry,
    private val selectedTabIndex: Int,
    private val enabled: Boolean,
    private val currentOnTabSelected: State<(Int) -> Unit>,
    private val density: Density,
    private val labelColor: (Int, Boolean) -> Color,
    private val weightIndex: Int,
    private val selectedStyle: TextStyle,
    private val normalStyle: TextStyle,
    private val cornerRadius: Dp,
    private val interactionSource: MutableInteractionSource,
    private val indication: Indication
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        var dirty = changed
        // Record whether the scope and the index changed since the last composition
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 0x20 else 0x10)
        }
        // If skipping is allowed and no input changed, skipToGroupEnd below reuses the earlier
        // output.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2039820996,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)"
                )
            }
            // items, geometry.tabs and geometry.slotWidths must each have an entry for every index
            // the lazy list asks for, or this throws.
            val item = items[index]
            // This group is closed by endReplaceGroup further down. Both calls must stay paired on
            // this path.
            composer.startReplaceGroup(1599161993)
            sourceInformation(
                composer,
                "CN(index,item)*634@31214L38,637@31411L41,630@31006L724:TabRow.kt#x43jm5"
            )
            val slot = geometry.tabs[index]
            val isSelected = selectedTabIndex == index
            val isEnabled = enabled && item.enabled
            sourceInformationMarkerStart(composer, -641143239, "CC(remember):TabRow.kt#9igjgp")
            // The click action is rebuilt only when the currentOnTabSelected state object or the
            // index changes. Otherwise the instance stored in the slot is reused.
            val invalid = composer.changed(this.currentOnTabSelected) or
                (((dirty and 0x70) xor 0x30) > 32 && composer.changed(index) || (dirty and 0x30) == 32)
            val currentOnTabSelected = this.currentOnTabSelected
            var rememberedValue = composer.rememberedValue()
            if (invalid || rememberedValue == Composer.Empty) {
                val obj = TabSelectAction(index, currentOnTabSelected)
                composer.updateRememberedValue(obj)
                rememberedValue = obj
            }
            // The slot holds the object stored above, so this cast matches it.
            val function0 = rememberedValue as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            val density = this.density
            val slotWidths = geometry.slotWidths
            // The width is cut to whole pixels before conversion. For example, 120.7 px becomes
            // 120 px, which is 60 dp at a density of 2.
            val slotWidthDp = with(density) { slotWidths[index].toInt().toDp() }
            sourceInformationMarkerStart(composer, -641136932, "CC(remember):TabRow.kt#9igjgp")
            // Like the click action, the color callback is rebuilt only when labelColor or the
            // index changes.
            var invalid2 = composer.changed(this.labelColor)
            if (((dirty and 0x70) xor 0x30) > 32 && composer.changed(index) || (dirty and 0x30) == 32) {
                invalid2 = true
            }
            val function1 = this.labelColor
            var rememberedValue2 = composer.rememberedValue()
            if (invalid2 || rememberedValue2 == Composer.Empty) {
                val obj3 = TabLabelColorAction(function1, index)
                composer.updateRememberedValue(obj3)
                rememberedValue2 = obj3
            }
            val function12 = rememberedValue2 as (Boolean) -> Color
            sourceInformationMarkerEnd(composer)
            UnderlineTab(
                item,
                isSelected,
                isEnabled,
                function0,
                slotWidthDp,
                slot,
                function12,
                if (weightIndex == index) this.selectedStyle else this.normalStyle,
                this.cornerRadius,
                this.interactionSource,
                this.indication,
                composer,
                0,
                0
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // The skip path must not touch the replace group or the trace calls opened above.
            composer.skipToGroupEnd()
        }
    }
}
