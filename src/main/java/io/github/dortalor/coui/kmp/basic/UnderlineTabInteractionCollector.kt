/*
 * Plays the Switch haptic when a press starts on a tab that is enabled and not already selected.
 * The enabled and selected states are read at each emission, so the latest values decide rather
 * than those present when collection began. Release, cancel and every other interaction emit
 * nothing.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.State
import io.github.dortalor.coui.kmp.utils.CouiHapticEffect
import kotlinx.coroutines.flow.FlowCollector

internal class UnderlineTabInteractionCollector(
    private val performHaptic: (CouiHapticEffect) -> Unit,
    private val currentEnabled: State<Boolean>,
    private val currentIsSelected: State<Boolean>
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        if (value is PressInteraction.Press &&
            currentEnabled.value &&
            !currentIsSelected.value
        ) {
            performHaptic(CouiHapticEffect.Switch)
        }
    }
}
