/*
 * The snackbars a host shows and what each one carries. An entry stays in the host while it
 * leaves: dismissing it only hides it, and the host item removes it once its exit animation has
 * finished. SnackbarDuration gives how long a snackbar stays, lengthened as the accessibility
 * settings ask.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.AccessibilityManager

enum class SnackbarDuration(val millis: Long) {
    Short(4_000L),
    Long(10_000L),
    Indefinite(kotlin.Long.MAX_VALUE);

    /** The time to show, with the accessibility settings' longer timeouts for text and controls. */
    fun toMillis(hasAction: Boolean, accessibilityManager: AccessibilityManager): kotlin.Long =
        if (this == Indefinite) millis else accessibilityManager.calculateRecommendedTimeoutMillis(
            millis,
            containsIcons = false,
            containsText = true,
            containsControls = hasAction,
        )
}

@Immutable
data class SnackbarVisuals(
    val message: String,
    val actionLabel: String? = null,
    val duration: SnackbarDuration = SnackbarDuration.Short,
)

class SnackbarData(val visuals: SnackbarVisuals, private val onDismiss: () -> Unit) {
    fun dismiss() = onDismiss()
}

@Stable
class SnackbarHostState {
    private val snackbars = mutableStateListOf<SnackbarEntry>()

    val currentSnackbars: List<SnackbarEntry> get() = snackbars

    fun remove(entry: SnackbarEntry) {
        snackbars.remove(entry)
    }

    @Stable
    class SnackbarEntry(visuals: SnackbarVisuals) {
        var visible by mutableStateOf(true)
            private set
        val data = SnackbarData(visuals, ::dismiss)
        val durationMillis: Long get() = data.visuals.duration.millis

        fun dismiss() {
            visible = false
        }
    }
}
