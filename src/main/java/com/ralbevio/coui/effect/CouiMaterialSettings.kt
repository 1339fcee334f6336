/*
 * Holds two flags, blur and stroke, as an immutable value.
 */
package com.ralbevio.coui.effect

import android.content.ContentResolver
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

data class CouiMaterialSettings(
    val blur: Boolean,
    val stroke: Boolean,
)

/*
 * Builds a CouiMaterialSettings from four system settings and keeps it current in Compose state.
 * The composable seeds the state with a synchronous read. Inside a DisposableEffect it registers
 * one ContentObserver on all four setting URIs, and every change re-reads all of them. Disposal
 * unregisters the observer.
 */
/**
 * 读取系统材质模糊与描边开关，并在设置变化时更新。
 *
 * 当系统处于超级省电或系统省电模式时，两者都视为关闭。
 */
@Composable
fun rememberCouiMaterialSettings(): CouiMaterialSettings {
    val context = LocalContext.current
    val resolver = context.contentResolver
    // Keyed on the resolver, so a different resolver gets fresh state; the initial read means the
    // first frame already shows real values rather than defaults.
    val state = remember(resolver) {
        mutableStateOf(readCouiMaterialSettings(resolver))
    }

    DisposableEffect(resolver) {
        // The main-looper handler makes onChange run on the main thread, where the Compose state
        // is written.
        val handler = Handler(Looper.getMainLooper())
        val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                // All keys are re-read whichever URI fired, because a power-saving change affects
                // both flags.
                state.value = readCouiMaterialSettings(resolver)
            }
        }

        resolver.registerContentObserver(
            Settings.System.getUriFor("system_material_blur_enable"),
            false,
            observer,
        )
        resolver.registerContentObserver(
            Settings.System.getUriFor("system_material_stroke_enable"),
            false,
            observer,
        )
        resolver.registerContentObserver(
            Settings.System.getUriFor("super_powersave_mode_state"),
            false,
            observer,
        )
        resolver.registerContentObserver(
            Settings.Global.getUriFor("low_power"),
            false,
            observer,
        )

        // Reading again after registration catches any change made between the remember read and
        // the observers being attached.
        state.value = readCouiMaterialSettings(resolver)

        onDispose {
            // One unregister call removes the shared observer from all four URIs.
            resolver.unregisterContentObserver(observer)
        }
    }

    // Reading state.value here makes the caller recompose whenever an observer updates it.
    return state.value
}

private fun readCouiMaterialSettings(resolver: android.content.ContentResolver): CouiMaterialSettings {
    // Either power-saving flag forces both results off; for example, low_power=1 gives blur and
    // stroke false even when their own keys are 1.
    val lowPowerEnabled =
        Settings.Global.getInt(resolver, "low_power", 0) == 1 ||
            Settings.System.getInt(resolver, "super_powersave_mode_state", 0) == 1

    // Missing blur and stroke keys default to 1, so absent settings count as enabled, while the
    // power-saving keys default to 0.
    return CouiMaterialSettings(
        blur = !lowPowerEnabled &&
            Settings.System.getInt(resolver, "system_material_blur_enable", 1) == 1,
        stroke = !lowPowerEnabled &&
            Settings.System.getInt(resolver, "system_material_stroke_enable", 1) == 1,
    )
}
